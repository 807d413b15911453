package com.evrovan.anrobserver;

import android.content.Context;

/**
 * The application context of the module, set once at start.
 */
public class ContextHolder {

    private static Context context;

    public static void setContext(Context context) {
        ContextHolder.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
