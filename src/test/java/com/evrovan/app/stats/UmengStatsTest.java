/*
 * Runs one activity through resume and pause, then checks the records written under the
 * MobclickAgent log tag.
 */
package com.evrovan.app.stats;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrovan.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UmengStatsTest {

    @Test
    public void theStartAndEachActivityShownAreRecorded() {
        // setup() resumes the activity and pause() then pauses it, producing both the page start
        // and resume records and the page end and pause ones.
        Robolectric.buildActivity(BaseActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> records = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            records.add(item.msg);
        }
        String page = BaseActivity.class.getName();
        // The first record of all must be the start one, here with empty appkey and channel
        // values.
        assertTrue(records.toString(), records.get(0).startsWith("start appkey= channel="));
        // containsAll checks presence only, not the order of the four page records.
        assertTrue(records.toString(), records.containsAll(java.util.Arrays.asList(
                "page_start " + page, "resume " + page, "page_end " + page, "pause " + page)));
    }
}
