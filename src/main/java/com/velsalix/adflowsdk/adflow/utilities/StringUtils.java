/*
 * Treats null, empty and whitespace-only strings alike as blank, using trim.
 */
package com.velsalix.adflowsdk.adflow.utilities;

public class StringUtils {
    public static boolean isNullOrWhitespace(String value) {
        return value == null || value.trim().isEmpty();
    }
}
