// Stand-in for ApkScanner of the apk-matching module (com.evrovan.apkmatch): the scan belongs to a module outside this app, so scheduling it does nothing here.
package com.evrovan.apkmatch;

import android.app.Activity;

public class ApkScanner {

    public static void scheduleScan(Activity activity) {
    }
}
