/*
 * Checks that Response.status pairs the code with its message from the status bundle.
 */
package com.lornevo.api.common;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class ResponseTest {

    @Test
    public void statusHasItsMessageInTheLocaleOrTheDefaultOne() {
        Locale before = Locale.getDefault();
        // With Chinese as default, the German lookup still expects the English message: the
        // no-fallback control skips the default locale; the old default is restored in finally.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            Response zh = Response.status("2005", Locale.SIMPLIFIED_CHINESE);
            assertEquals("2005", zh.getStatus());
            assertEquals("未授权", zh.getMessage());
            assertEquals("The token is expired or refused", Response.status("2004", Locale.GERMAN).getMessage());
        } finally {
            Locale.setDefault(before);
        }
    }
}
