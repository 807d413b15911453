/*
 * Builds the suggestion request URL by UTF-8 form-encoding the typed prefix after the key
 * parameter.
 */
package com.evrovan.base;

import java.net.URLEncoder;

public class SearchUrls {

    private static final String SUGGESTION_URL = "http://sugg.example/suggestion?key=";

    /** The server answers {"key":..,"data":[{"sugg":..}]}. */
    public static String getSuggestionUrl(String prefix) {
        try {
            return SUGGESTION_URL + URLEncoder.encode(prefix, "UTF-8");
        } catch (Exception e) {
            // A null prefix ends here too, giving null.
            return null;
        }
    }
}
