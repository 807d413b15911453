/*
 * Encrypts strings with AES in CBC mode with PKCS7 padding and returns the ciphertext as
 * single-line Base64. The IV comes from getIv and the key from the caller's string.
 */
package com.evrovan.log;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static AesCipher instance = null;

    public static AesCipher getInstance() {
        try {
            instance = new AesCipher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Builds a 16-byte IV, matching the AES block size that CBC requires.
     */
    public IvParameterSpec getIv() {
        byte[] iv = new byte[16];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = 0;
        }
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        return ivSpec;
    }

    /**
     * 加密字符串
     */
    public String encrypt(String clearStr) throws Exception {
        return encrypt(clearStr, "");
    }

    public String encrypt(String clearStr, String encryptKey) throws Exception {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        // The key bytes come from the platform default charset and must total 16, 24 or 32 bytes,
        // or cipher.init throws.
        SecretKeySpec skeySpec = new SecretKeySpec(encryptKey.getBytes(), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, getIv());

        // 加密
        byte[] clearByte = clearStr.getBytes("UTF-8");
        // Padding rounds up to whole 16-byte blocks: a 20-byte input gives 32 bytes, which Base64
        // turns into 44 characters.
        byte[] encrypted = cipher.doFinal(clearByte);
        byte[] base64Bytes = Base64.encode(encrypted, Base64.NO_WRAP);

        String resultStr = new String(base64Bytes, "UTF-8");

        return resultStr;
    }
}
