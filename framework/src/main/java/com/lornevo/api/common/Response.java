package com.lornevo.api.common;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Responses with the messages of the status codes, read from the bundle com/lornevo/api/common/status
 */
public class Response extends BaseResponse {
    private static final String BUNDLE = "com.lornevo.api.common.status";

    /**
     * @return the code with its message in the locale, or in the default messages
     */
    public static Response status(String code, Locale locale) {
        // Without fallback, a locale with no bundle goes straight to the base messages, not to
        // those of the JVM default locale.
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        Response response = new Response();
        response.setStatus(code);
        // An unknown code throws MissingResourceException.
        response.setMessage(bundle.getString(code));
        return response;
    }
}
