/*
 * Static holder for the Spring application context, so code outside Spring beans can look up beans
 * and publish events. The context is set by Spring through setApplicationContext or by
 * setContainer. Failing both, it is resolved lazily from the stored ServletContext on first
 * access.
 */
package com.lornevo.web.support;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The spring context component
 */
public final class ApplicationContext implements ApplicationContextAware {

    /**
     * spring context object
     */
    private static org.springframework.context.ApplicationContext container;

    private static ServletContext servletContext;

    private static Logger log = LoggerFactory.getLogger(ApplicationContext.class);

    private ApplicationContext() {

    }

    /**
     * Unlike the typed overloads, this one logs any lookup failure, including a missing context,
     * and returns null instead of throwing; the cast is unchecked, so a wrong T fails at the
     * caller.
     */
    public static <T> T getBean(String name) {
        try {
            @SuppressWarnings("unchecked")
            T t = (T) getApplicationContext().getBean(name);
            return t;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public static <T> T getBean(String name, Class<T> clz) {
        return getApplicationContext().getBean(name, clz);

    }

    public static <T> T getBean(Class<T> clz) {

        return getApplicationContext().getBean(clz);

    }

    public static ServletContext getServletContext() {
        return servletContext;
    }

    public static void setServletContext(ServletContext servletContext) {
        ApplicationContext.servletContext = servletContext;
    }

    public static void setContainer(org.springframework.context.ApplicationContext context) {
        container = context;
    }

    /**
     * Synchronized so concurrent first calls resolve the context one at a time. It returns null
     * while neither a context nor a ServletContext has been supplied, and
     * getRequiredWebApplicationContext throws if the ServletContext holds no root context.
     */
    public static synchronized org.springframework.context.ApplicationContext getApplicationContext() {
        if (container == null) {
            ServletContext ctx = getServletContext();
            if (ctx != null) {
                container = WebApplicationContextUtils.getRequiredWebApplicationContext(ctx);
            }
        }
        return container;
    }

    public static void publishApplicationEvent(ApplicationEvent event) {
        // Events are dropped without notice when null or when no context is available.
        if (event != null && getApplicationContext() != null) {
            getApplicationContext().publishEvent(event);
        }
    }

    /**
     * Instance method that writes the static field, so the context Spring injects becomes visible
     * to every static caller.
     */
    public synchronized void setApplicationContext(org.springframework.context.ApplicationContext applicationContext)
            throws BeansException {
        container = applicationContext;
    }
}
