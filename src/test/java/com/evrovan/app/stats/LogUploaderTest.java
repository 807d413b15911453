package com.evrovan.app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.evrovan.base.BaseActivity;
import com.evrovan.log.DeviceIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.Arrays;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Activities other tests left started in this JVM would keep the session open.
        ReflectionHelpers.setStaticField(LogUploader.class, "activeCount", 0);
    }

    @Test
    public void theLogIsUploadedWhenTheLastStartedActivityStops() throws Exception {
        // setup() takes each activity through to resumed, so two are started at once.
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
        ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        StatsLogger.logWithExtra("4", "3", "commentpage_show");
        int from = Received.count("/pv.gif");

        // With the first still started, stopping the second must send nothing within half a
        // second.
        second.pause().stop();
        Thread.sleep(500);
        assertEquals(from, Received.count("/pv.gif"));

        first.pause().stop();
        // Waits for the upload holding the entry logged above; its body decodes to an
        // "info:ttnews" header followed by entries each ended by CRLF, among them the page entry
        // for BaseActivity.
        String log = Received.text(Received.await("/pv.gif", from, r -> Received.text(r).contains("log:1;4;3;")));
        assertTrue(log.startsWith("applog=info:ttnews;"));
        assertTrue(log.contains("log:1;1000;0#" + BaseActivity.class.getName() + ";"));
        assertTrue(log.contains(";commentpage_show\r\n"));
    }

    @Test
    public void aFilePastItsLimitIsRotatedAndUploadedWithTheLeftOvers() throws Exception {
        String name = DeviceIds.getMid() + "_1";
        // The name with a trailing 1 ("<mid>_11") is where a rotated log lives; it is filled here
        // as a left-over from an earlier rotation.
        write(name + "1", "applog=left-over");
        write(name, "applog=small");
        int from = Received.count("/pv.gif");
        // A current file this small is under the limit, so this sendLog triggers no upload.
        LogUploader.sendLog("7", "1");
        Thread.sleep(500);
        assertEquals(from, Received.count("/pv.gif"));

        // 500 KiB of ASCII 'x' plus the "applog=" prefix gives a 512,007-byte file, past the
        // limit, so the next entry sets off the rotation.
        char[] filler = new char[500 * 1024];
        Arrays.fill(filler, 'x');
        write(name, "applog=" + new String(filler));
        LogUploader.sendLog("7", "2");
        // The left-over file goes up unchanged, and the newly rotated one carrying the 7;2 entry
        // follows.
        Received.await("/pv.gif", from, r -> r.body.equals("applog=left-over"));
        Received.await("/pv.gif", from, r -> Received.text(r).contains("log:1;7;2;"));
        long end = System.currentTimeMillis() + 5000;
        // Uploaded files are removed; the loop waits until no file with the prefix remains, which
        // covers both names.
        while (hasLogFiles(name) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(!hasLogFiles(name));
    }

    @Test
    public void aLogTheServerAnswersWithAnErrorIsKept() throws Exception {
        String name = DeviceIds.getMid() + "_11"; // a rotated app log
        write(name, "applog=refused");
        int from = Received.count("/pv.gif");
        // The server now answers log uploads with an error but still records them, so await sees
        // the request.
        StandInServer.failLogUploads(true);
        try {
            LogUploader.uploadPendingLogs();
            Received.await("/pv.gif", from, r -> r.body.equals("applog=refused"));
        } finally {
            // Restored in finally so a failed wait does not leave later tests with a refusing
            // server.
            StandInServer.failLogUploads(false);
        }
        // After a refused upload the rotated file is still on disk.
        assertTrue(Arrays.asList(app.fileList()).contains(name));
    }

    private void write(String name, String text) throws Exception {
        // openFileOutput in private mode replaces any earlier content of the file.
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * A prefix match, so "<mid>_1" covers both the current file and "<mid>_11".
     */
    private boolean hasLogFiles(String prefix) {
        for (String file : app.fileList()) {
            if (file.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
