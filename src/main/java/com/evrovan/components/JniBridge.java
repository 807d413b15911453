/*
 * Holds two strings fetched from native code. The native library is loaded once, when the single
 * instance is first created, and each string is cached after its first non-empty fetch.
 */
package com.evrovan.components;

import android.text.TextUtils;

import com.evrovan.app.SogouApplication;

public class JniBridge {

    private static JniBridge instance;
    private static boolean libraryLoaded = false;

    private String key = "";
    private String aesKey = "";

    private JniBridge() {
    }

    public String getKey() {
        // The native call is made only if the library loaded; an empty or null result is not
        // cached, so the next call asks again. If loading failed, "" is returned.
        if (libraryLoaded && TextUtils.isEmpty(key)) {
            key = getKeyN();
        }
        return key;
    }

    public String getAesKey() {
        if (libraryLoaded && TextUtils.isEmpty(aesKey)) {
            aesKey = getAesKeyN();
        }
        return aesKey;
    }

    public static synchronized JniBridge getInstance() {
        if (instance == null) {
            instance = new JniBridge();
            libraryLoaded = LibraryLoader.loadLibrary(SogouApplication.getInstance(), "SogouSearch");
        }
        return instance;
    }

    public native String getKeyN();

    public native String getAesKeyN();
}
