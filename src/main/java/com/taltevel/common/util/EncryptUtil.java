/*
 * Wraps the shared AesCipher's encrypt so that callers get a string back instead of an exception.
 */
package com.taltevel.common.util;

import com.evrovan.log.AesCipher;

public class EncryptUtil {

    /** AesCipher's one-argument encrypt; "" when it fails. */
    public static String encrypt(String text) {
        try {
            return AesCipher.getInstance().encrypt(text);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
