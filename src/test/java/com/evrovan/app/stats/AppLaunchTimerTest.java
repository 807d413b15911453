/*
 * Drives two launches through the splash hand-off, each closed with markEnd. It then polls the app
 * log file <mid>_1 in the files directory for both launch entries and checks the MobclickAgent log
 * tag for the two timing events. The file is URL-encoded, so each read is decoded before it is
 * searched.
 */
package com.evrovan.app.stats;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.evrovan.base.BaseActivity;
import com.evrovan.log.DeviceIds;
import com.evrovan.ttnews.SplashActivity;
import com.taltevel.common.util.FileUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTimerTest {

    /** The Application marks the cold start; the splash then the main screen's first resume end it. */
    @Test
    public void theColdStartThenAWarmStartAreTimedAndLogged() throws Exception {
        Activity splash = Robolectric.buildActivity(BaseActivity.class).create().get();
        SplashActivity.gotoMainActivity(splash, true, -1);
        AppLaunchTimer.getInstance().markEnd();
        SplashActivity.gotoMainActivity(splash, true, -1);
        AppLaunchTimer.getInstance().markEnd();

        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), DeviceIds.getMid() + "_1");
        String log = "";
        long end = System.currentTimeMillis() + 5000;
        // Polls every 100 ms for up to 5 s, since the -109 entry may reach the file after markEnd
        // returns.
        while (!log.contains("log:1;-109;") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            String text = FileUtils2.readString(file.getPath());
            // A null read means the file is not written yet; it counts as empty and the loop goes
            // on.
            log = text == null ? "" : URLDecoder.decode(text, "UTF-8");
        }
        // The >= 0 check is needed because indexOf gives -1 when -108 is missing, which would be
        // smaller than any -109 position; together the two checks require the -108 entry before
        // the first -109 one.
        assertTrue(log, log.indexOf("log:1;-108;") >= 0 && log.indexOf("log:1;-108;") < log.indexOf("log:1;-109;"));
        String umeng = ShadowLog.getLogsForTag("MobclickAgent").toString();
        assertTrue(umeng, umeng.contains("event app_start_time") && umeng.contains("event app_launch_time"));
    }
}
