package com.evrovan.weixintopic;

public class FeatureFlags {
    /**
     * Set when a page sends the user back to the home feed: the next resume shows the first page
     * and refreshes the recommend channel once.
     */
    public static boolean enabled;
}
