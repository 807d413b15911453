// Stand-in for SogouPassportController of the share SDK: the passport SDK follows the foreground activity to catch answers coming back from sign-in apps; the stand-in signs in at once, so there is nothing to follow.
package com.evrovan.sharelib;

import android.app.Activity;

public class SogouPassportController {

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
