/*
 * Checks that blocking the main thread gets a stack report uploaded to /pv.gif as an "anrlog="
 * body, and that a main thread kept idling gets none. Counts start from the uploads already
 * recorded, so reports from earlier tests in the same JVM are not counted.
 */
package com.evrovan.app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The app's ANR watchdog (started by the Application) on this test's main thread. */
@RunWith(RobolectricTestRunner.class)
public class AnrHandlerTest {

    @Test
    public void aMainThreadBlockedFiveSecondsIsUploadedAsAnrlog() throws Exception {
        StandInServer.start();
        int from = Received.count("/pv.gif");
        // For six seconds the main looper is drained every 100 ms, so the main thread never stays
        // busy long and no report may appear.
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(0, anrLogs(from));

        // Sleeping without idling blocks the main thread for 10.5 s, more than twice the five
        // seconds the test name gives.
        Thread.sleep(10500);
        String log = Received.text(Received.await("/pv.gif", from, r -> r.body.startsWith("anrlog=")));
        // The report holds the blocked thread's stack, and this method is on it.
        assertTrue(log.contains("AnrHandlerTest.aMainThreadBlockedFiveSecondsIsUploadedAsAnrlog"));
        // Even after a block this long, only one report has arrived by the time the first is seen.
        assertEquals(1, anrLogs(from));
    }

    private static int anrLogs(int from) {
        int count = 0;
        for (StandInServer.Request request : StandInServer.received("/pv.gif").subList(from, Received.count("/pv.gif"))) {
            if (request.body.startsWith("anrlog=")) {
                count++;
            }
        }
        return count;
    }
}
