/*
 * Singleton wrapper over the private reader_config SharedPreferences file, taken from the
 * application instance.
 */
package com.evrovan.app;

import android.content.Context;
import android.content.SharedPreferences;

public class ReaderConfig {
    private static ReaderConfig instance = null;
    private static SharedPreferences prefs = null;

    private ReaderConfig(){
        prefs = createPrefs();
    }

    public static synchronized ReaderConfig getInstance(){
        if(instance==null){
            instance = new ReaderConfig();
        }
        // Rebuilds prefs if the static field was cleared while the instance survived.
        if (prefs == null) {
            prefs = createPrefs();
        }
        return instance;
    }

    private static SharedPreferences createPrefs() {
        return SogouApplication.getInstance().getSharedPreferences("reader_config", Context.MODE_PRIVATE);
    }

    public void removeKey(String key){
        // apply updates memory at once and writes to disk in the background.
        prefs.edit().remove(key).apply();
    }
}
