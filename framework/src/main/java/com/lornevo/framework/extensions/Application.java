package com.lornevo.framework.extensions;

import com.lornevo.framework.authc.Subject;

/**
 * The user of the request being handled, held per thread
 */
public final class Application {
    /**
     * Per thread: remove must run after each request, or a pooled thread keeps the previous user.
     */
    private static final ThreadLocal<Subject> USER = new ThreadLocal<>();

    private Application() {

    }

    public static void put(Subject user) {
        USER.set(user);
    }

    public static void remove() {
        USER.remove();
    }
}
