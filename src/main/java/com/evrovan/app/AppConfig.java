package com.evrovan.app;

/**
 * Build switches, with the values of a release build. Each comment says what the switch gates.
 */
public class AppConfig {

    /** BaseActivity dumps EMMA coverage data (debug panel only). */
    public static boolean codeCoveryEnabled = false;

    /** ShortcutHelper puts the launcher shortcut on the home screen. */
    public static boolean shortcutEnabled = true;

    /** Default of SogouPreferences.isAutoUpdate before the user changes it. */
    public static boolean autoUpdateDefault = true;

    /** App-market index 0..7 of the splash first-release picture; -1: no market picture. */
    public static int marketIndex = -1;

    /** The splash may go on to the introduction pages. */
    public static boolean introductionEnabled = true;

    /** EntryActivity checks for a new version at start. */
    public static boolean checkUpdateOnStart = true;

    /** EntryActivity asks for device administration (debug only). */
    public static boolean debugPanelEnabled = false;

    /** EntryFragment schedules the installed-apk scan. */
    public static boolean apkScanEnabled = false;

    /** The settings screen shows the auto-update row. */
    public static boolean autoUpdateRowEnabled = true;

    /** The "me" menu page of the LBS screen when signed in. */
    public static String userCenterUrl = "http://lbs.example/f/usercenter.jsp";
}
