/*
 * Substitutes a default when a string is null or has zero length.
 */
package com.taltevel.common.util;

import android.text.TextUtils;

public class StringUtil {

    public static String defaultIfEmpty(String text, String defaultText) {
        return TextUtils.isEmpty(text) ? defaultText : text;
    }
}
