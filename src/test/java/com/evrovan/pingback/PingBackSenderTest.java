package com.evrovan.pingback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evrovan.app.stats.Received;
import com.evrovan.log.DeviceIds;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltevel.common.util.FileUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLDecoder;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PingBackSenderTest {

    /** What a tap on a search history entry sends; the app's HTTP stat hears the call to api.example too. */
    @Test
    public void aTappedQueryIsSentEncryptedWithItsPosition() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        int from = Received.count("/appsearch_guesswant_useract");
        PingBackProviders.getPingBackSender().send(app, "天气", 3);
        StandInServer.Request request = Received.await("/appsearch_guesswant_useract", from, r -> true);
        assertEquals(DeviceIds.getMid(), request.params.get("mid"));
        JsonObject payload = JsonParser.parseString(request.body).getAsJsonObject();
        assertEquals("天气", payload.get("query").getAsString());
        assertEquals(3, payload.get("position").getAsInt());
        assertEquals("2", payload.get("source").getAsString());

        File log = new File(app.getFilesDir(), DeviceIds.getMid() + "_1");
        String text = "";
        long end = System.currentTimeMillis() + 5000;
        while (!text.contains("log:1;-105;") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            String raw = FileUtils2.readString(log.getPath());
            text = raw == null ? "" : URLDecoder.decode(raw, "UTF-8");
        }
        assertTrue(text, text.contains("/appsearch_guesswant_useract?mid="));
    }
}
