/*
 * Shared setup for the download tests. It starts one local HTTP server per JVM, on demand, and
 * routes request paths to in-memory byte arrays. It streams /big.bin in slow 4 KiB chunks and
 * records every Range header it receives. setUp must run before url or finish: it starts the
 * server and clears the recorded ranges. It also nulls the static singletons and FileProvider's
 * cache, so each test gets fresh instances built against its own Application. finish then drives
 * the app's services until a given download row reaches one of its two end states.
 */
package com.evrovan.download;

import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.evrovan.app.SogouPreferences;
import com.evrovan.ttnews.AppRun;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * For the download tests: a local HTTP source (/photo.png, /photo2.png, /app.apk, /big.bin sent slowly and
 * from a Range offset, anything else 404), fresh singletons, and a download run to its end.
 */
public class DownloadFixture {
    /**
     * A real 40x30 PNG encoded by ImageIO, so that code decoding the picture gets valid data.
     */
    public static final byte[] PNG = png();
    public static final byte[] APK = "stand-in apk".getBytes();
    /**
     * 256 KiB, which at 4096 bytes per chunk is 64 chunks; with the 20 ms pause per chunk, a full
     * transfer takes about 1.3 s, long enough to pause it midway.
     */
    public static final byte[] BIG = new byte[256 * 1024];
    /** The Range headers the source got. */
    public static final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Static and created only once, so every test in the JVM shares the same port; url fails until
     * setUp has run.
     */
    private static HttpServer server;

    static {
        for (int i = 0; i < BIG.length; i++) {
            // Byte i holds i mod 251; for example, byte 251 is 0 and byte 300 is 49, so bytes
            // written at a wrong offset differ from BIG.
            BIG[i] = (byte) (i % 251);
        }
    }

    public static String url(String path) {
        // Uses the port the system picked when the server bound to port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the source once, sets a mounted SD card and forgets singletons that keep an earlier test's Application,
     * and FileProvider's roots, which keep an earlier test's external storage folder.
     */
    public static void setUp() throws Exception {
        // The lock together with the null check ensures only one server is created, even if setUp
        // is called from more than one thread.
        synchronized (DownloadFixture.class) {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                // A thread pool lets a slow /big.bin transfer run alongside other requests instead
                // of blocking them.
                server.setExecutor(Executors.newCachedThreadPool());
                server.createContext("/", ex -> {
                    String path = ex.getRequestURI().getPath();
                    // getPath excludes the query, so "/photo.png?w=40" and "/photo2.png" both get
                    // the PNG; any other path becomes a 404.
                    byte[] body = path.startsWith("/photo") ? PNG : path.equals("/app.apk") ? APK
                            : path.equals("/big.bin") ? BIG : null;
                    if (body == null) {
                        ex.sendResponseHeaders(404, -1);
                        ex.close();
                        return;
                    }
                    String range = ex.getRequestHeaders().getFirst("Range");
                    // Strips every non-digit character, so "bytes=4096-" gives 4096; with no
                    // header, the body is sent from offset 0.
                    int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                    if (range != null) {
                        ranges.add(range);
                    }
                    // The status is 206 for a nonzero offset, with the remaining length as the
                    // body size; for example, from 4096 of BIG, 262144 - 4096 = 258048 bytes.
                    ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
                    try (OutputStream out = ex.getResponseBody()) {
                        for (int i = from; i < body.length; i += 4096) {
                            out.write(body, i, Math.min(4096, body.length - i));
                            // Only BIG is throttled; the PNG and APK bodies go out at once.
                            if (body == BIG) {
                                Thread.sleep(20);
                            }
                        }
                    } catch (Exception ignored) {
                        // the app stopped reading
                    }
                });
                server.start();
            }
        }
        // Runs on every call, not just the first, so each test starts with an empty Range log.
        ranges.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Nulls each singleton field so the next getInstance call builds a fresh instance for this
        // test's Application.
        reset(DownloadManager.class, "instance");
        reset(DownloadBroadcaster.class, "instance");
        reset(DownloadNotificationManager.class, "instance");
        reset(SogouPreferences.class, "instance", "prefs");
        // sCache is FileProvider's static map of path strategies; clearing it makes content URIs
        // resolve against this test's external storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Sets each named static field to null; a name that does not exist on the class throws
     * NoSuchFieldException.
     */
    public static void reset(Class<?> c, String... fields) throws Exception {
        for (String name : fields) {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Downloads the row with this id to the end, whatever its outcome. */
    public static void finish(long id) throws Exception {
        AppRun.runServicesUntil(() -> {
            int status = DownloadManager.getInstance().getStatusById(id);
            // Stops at status 8 or 16, the end states that the tests assert for a finished
            // download and for a failed one.
            return status == 8 || status == 16;
        });
    }

    /**
     * Runs during class initialisation; any encoding error is rethrown unchecked, because a static
     * initialiser cannot throw checked exceptions.
     */
    private static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
