package com.evrovan.udp.push.util;

import android.content.Context;
import android.util.Log;

import com.evrovan.udp.push.http.PushHttpRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The push SDK's log: lines to the Android log, and entries kept in a file while the server has turned
 * the matching log on (level 1 error log, 2 communication log), collected and uploaded on its request.
 */
public final class PushLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static String buildEntry(int level, String msg) {
        return level + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + msg;
    }

    public static synchronized void write(Context context, String entry) {
        if (context != null && PushSettings.isOn(context, entry.startsWith("1") ? "errorlog" : "commlog")) {
            try (FileWriter out = new FileWriter(file(context), true)) {
                out.write(entry + "\n");
            } catch (IOException e) {
                log("PushLog", e.toString());
            }
        }
    }

    /** The entries kept so far, which are then dropped. */
    public static synchronized String collect(Context context) {
        File file = file(context);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        } finally {
            file.delete();
        }
    }

    public static void upload(final String entries) {
        if (!entries.isEmpty()) {
            new Thread(() -> {
                try {
                    PushHttpRequest.post("/log", "log", entries);
                } catch (IOException e) {
                    log("PushLog", "upload failed: " + e);
                }
            }).start();
        }
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "push_log");
    }
}
