package com.evrovan.anrobserver;

/**
 * Switches of the ANR monitor.
 */
public class AnrConfig {

    /** Each ANR found is also written to the Android log. */
    public static boolean debug;
}
