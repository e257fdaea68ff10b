package com.lornevo.framework.util;

/**
 * Exception helpers
 */
public final class ExceptionTool {

    private ExceptionTool() {

    }

    /**
     * Rethrows the exception unchecked: a runtime exception as it is, any other wrapped.
     */
    public static void unchecked(Exception e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
    }
}
