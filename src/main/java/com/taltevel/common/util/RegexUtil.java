package com.taltevel.common.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

    /** Group 1 of the first match of regex in text, or null. */
    public static String extractGroup(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** text with the first match of regex replaced by the literal replacement. */
    public static String replaceGroup(String text, String regex, String replacement) {
        return Pattern.compile(regex).matcher(text).replaceFirst(Matcher.quoteReplacement(replacement));
    }

    /** value rounded to digits decimals, e.g. 39.91234 with 3 gives "39.912". */
    public static String formatDecimal(double value, int digits) {
        return String.format(Locale.US, "%." + digits + "f", value);
    }
}
