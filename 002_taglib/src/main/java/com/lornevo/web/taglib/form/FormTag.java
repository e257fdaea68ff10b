/*
 * Wraps the tag's evaluated body in a form element when the tag ends, adding a "form-" class built
 * from the form attribute, every dynamic attribute, and a fixed role attribute, with attribute
 * values HTML-escaped. Nested InputTag instances read form and size from the nearest enclosing
 * instance at their start to pick their layout and column widths.
 */
package com.lornevo.web.taglib.form;

import com.lornevo.framework.util.ExceptionTool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.DynamicAttributes;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 表单标签
 */
public class FormTag extends BodyTagSupport implements DynamicAttributes {

    private String form;
    /**
     * Default column width; InputTag only adopts a parent's size when it is not 10, so leaving
     * this at 10 keeps each input's own size.
     */
    private Integer size = 10;

    /**
     * Holds attributes not declared for the tag, keyed by local name; a repeated name keeps the
     * last value, and HashMap output order is not fixed.
     */
    private Map<String, String> attributes = new HashMap<>();

    // 标签结束事件
    @Override
    public int doEndTag() throws JspException {

        JspWriter writer = pageContext.getOut();
        StringBuilder buff = new StringBuilder(512);
        buff.append("<form ");
        if (!StringUtils.isEmpty(form)) {
            // For form="horizontal" this gives class="form-horizontal", the same value InputTag
            // checks for its side-by-side layout.
            buff.append("class=\"form-" + StringEscapeUtils.escapeHtml4(form) + "\" ");
        }
        // 添加自定义属性
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            buff.append(entry.getKey() + "=\"" + StringEscapeUtils.escapeHtml4(entry.getValue()) + "\" ");
        }

        buff.append("role=\"form\">");
        try {
            writer.append(buff);
            writer.append(getBodyContent().getString());
            writer.append("</form>");
        } catch (IOException e) {
            // Write failures are handed to ExceptionTool.unchecked rather than logged.
            ExceptionTool.unchecked(e);
        }

        return super.doEndTag();
    }

    @Override
    public void setDynamicAttribute(String uri, String localName, Object value) throws JspException {
        attributes.put(localName, value.toString());
    }

    // setter and getter method
    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

}
