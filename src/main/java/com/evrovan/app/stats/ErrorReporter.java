/*
 * Reports a coded error as event 60 through LogUploader's direct-upload path.
 */
package com.evrovan.app.stats;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ErrorReporter {
	public void reportEvent(int code, String reason) {
        try {
        	// Code 3 with reason "a b" gives "3#a+b".
        	LogUploader.sendLogEntry("60", code + "#" + URLEncoder.encode(reason, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
	}
}
