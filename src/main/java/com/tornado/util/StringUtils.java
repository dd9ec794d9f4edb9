package com.tornado.util;

/**
 * Text helpers that app.logging has no counterpart for.
 */
public class StringUtils {

    /**
     * Text as it would be saved: null becomes "", line ends become "\n" and the ends are trimmed,
     * so edits that only change these compare equal.
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\r\n", "\n").replace('\r', '\n').trim();
    }
}
