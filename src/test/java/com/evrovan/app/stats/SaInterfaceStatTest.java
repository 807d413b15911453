/*
 * Sends a pingback through the app's sender, then polls the app log file for the stat entry
 * recorded for that call and parses its JSON. The entry is written to <mid>_1, URL-encoded, with
 * entries split by CRLF.
 */
package com.evrovan.app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evrovan.log.DeviceIds;
import com.evrovan.pingback.PingBackProviders;
import com.taltevel.common.util.FileUtils2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLDecoder;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SaInterfaceStatTest {

    /** The stat the Application registers with the HTTP library logs each call to the stats host (here a pingback). */
    @Test
    public void aCallToTheStatsHostIsLogged() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PingBackProviders.getPingBackSender().send(app, "天气", 3);

        File file = new File(app.getFilesDir(), DeviceIds.getMid() + "_1");
        String line = null;
        long end = System.currentTimeMillis() + 20000;
        while (line == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            String text = FileUtils2.readString(file.getPath());
            // Every entry is decoded and scanned on each pass; a later match replaces an earlier
            // one, so the last -105 entry wins.
            for (String entry : text == null ? new String[0] : URLDecoder.decode(text, "UTF-8").split("\r\n")) {
                if (entry.startsWith("log:1;-105;")) {
                    line = entry;
                }
            }
        }
        // Splitting "log:1;-105;{...}" on semicolons makes field 2 the JSON, which holds only
        // while the JSON itself contains no semicolon.
        JSONObject stat = new JSONObject(line.split(";")[2]);
        // The url is recorded as path and query only, starting with "/", without the host.
        assertTrue(stat.toString(), stat.getString("url").startsWith("/appsearch_guesswant_useract?mid="));
        assertEquals(stat.toString(), "1", stat.getString("success"));
    }
}
