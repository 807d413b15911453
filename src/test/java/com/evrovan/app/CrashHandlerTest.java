/*
 * Checks that a crash report reaches the server's /pv.gif endpoint as a crashlog entry, and that a
 * report saved while offline stays in a file until the pending-log upload sends it. Each test
 * calls the handler's private saveCrashLog by reflection. It then waits on the received-request
 * log for a body that names its own exception message, counting only the requests made after a
 * count taken beforehand.
 */
package com.evrovan.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.Received;
import com.evrovan.log.DeviceIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.lang.reflect.Method;

import standin.StandInServer;

/** The crash report, reached through the handler's report path (its uncaughtException ends the process). */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // An installed app is signed; the signature check (run on each crash) reads the signatures.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
    }

    @Test
    public void aCrashIsUploadedAsCrashlog() throws Exception {
        // Taking the count first lets await skip requests that earlier tests logged.
        int from = Received.count("/pv.gif");
        report(new IllegalStateException("crash-now"));
        String log = Received.text(Received.await("/pv.gif", from, r -> r.body.contains("crash-now")));
        assertTrue(log.startsWith("crashlog=info:ttnews;"));
        assertTrue(log.contains(";exception.log;"));
        assertTrue(log.contains("java.lang.IllegalStateException: crash-now"));
    }

    @Test
    public void aCrashWhileOfflineIsKeptAndUploadedAtTheNextStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network means the app sees no connection, so the report is expected to be
        // kept on disk instead of being sent.
        connectivity.setActiveNetworkInfo(null);
        report(new IllegalStateException("crash-offline"));
        File pending = new File(app.getFilesDir(), DeviceIds.getMid() + "_4");
        // The file may appear only after report returns, so it is polled every 100 ms for up to
        // five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!pending.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(pending.exists());

        // Restoring the original network lets uploadPendingLogs find a connection.
        connectivity.setActiveNetworkInfo(network);
        int from = Received.count("/pv.gif");
        LogUploader.uploadPendingLogs();
        String log = Received.text(Received.await("/pv.gif", from, r -> r.body.contains("crash-offline")));
        assertTrue(log.startsWith("crashlog=info:ttnews;"));
    }

    /**
     * Reflection reaches the private method, and any exception the method throws arrives wrapped
     * in InvocationTargetException.
     */
    private static void report(Throwable crash) throws Exception {
        Method save = CrashHandler.class.getDeclaredMethod("saveCrashLog", Throwable.class);
        save.setAccessible(true);
        save.invoke(CrashHandler.getInstance(), crash);
    }
}
