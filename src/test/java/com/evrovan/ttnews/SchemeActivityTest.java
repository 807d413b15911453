package com.evrovan.ttnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.TTNewsSecondReadActivity;
import com.evrovan.weixintopic.read.entity.NewsEntity;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRunner;
import standin.StandInServer;

/** Deep links (ttnews://…) as another app or a page sends them. */
@RunWith(StandInRunner.class)
public class SchemeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The link as Android hands it over: resolved by the manifest, SchemeActivity run; what it started. */
    private Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity returns the activity whose intent filter claims the link. Its name
        // proves the manifest routes ttnews links to SchemeActivity.
        assertEquals(SchemeActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // Setting the class makes the intent explicit, so the activity that gets built is
        // SchemeActivity itself.
        return run(view.setClassName(app, SchemeActivity.class.getName()));
    }

    private static Intent run(Intent intent) {
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, intent).setup().get();
        // Every link, whether readable or not, finishes the scheme screen.
        assertTrue(scheme.isFinishing());
        return shadowOf(scheme).getNextStartedActivity();
    }

    @Test
    public void articleLinkOpensTheReaderOnTheArticle() throws Exception {
        StandInServer.start();
        // The field is static, so a value left over from an earlier open in the same process could
        // block this one.
        ReflectionHelpers.setStaticField(ViewUtils.class, "lastClickTime", 0L); // the reader ignores an open within 1 s of the last
        // The article JSON is URL-encoded into the data parameter; a type and a non-empty title
        // make it readable.
        String article = "{\"title\":\"新一代量子计算原型机亮相\",\"type\":3,\"link\":\"http://m.portal.example/a/1.html\","
                + "\"pub_source\":\"科技前沿\",\"img_list\":[\"http://images.example/690x345/5e35b1.png\"]}";
        Intent reader = open("ttnews://firstReadPage?data=" + URLEncoder.encode(article, "UTF-8"));

        assertEquals(TTNewsFirstReadActivity.class.getName(), reader.getComponent().getClassName());
        // The reader receives 11 as KEY_FROM. The default of 0 would show the extra was missing.
        assertEquals(11, reader.getIntExtra(TTNewsFirstReadActivity.KEY_FROM, 0));
        TTNewsFirstReadActivity screen = Robolectric.buildActivity(TTNewsFirstReadActivity.class, reader).setup().get();
        // The entity travels as a Serializable extra, and its link comes through unchanged.
        assertEquals("http://m.portal.example/a/1.html", ((NewsEntity) reader.getSerializableExtra(TTNewsFirstReadActivity.KEY_ENTITY)).link);
        assertEquals("新一代量子计算原型机亮相", screen.entity.title);
    }

    @Test
    public void eachHostGoesToItsScreenAndAnythingElseOnlyCloses() throws Exception {
        Intent home = open("ttnews://tab?name=home");
        assertEquals(EntryActivity.class.getName(), home.getComponent().getClassName());
        // A home tab link opens tab 0 and marks the open as coming from a scheme. A tab link with
        // no name still opens EntryActivity, but name=video opens nothing.
        assertEquals(0, home.getIntExtra(EntryActivity.KEY_TAB_JUMP, -1));
        assertTrue(home.getBooleanExtra(EntryActivity.KEY_FROM_SCHEME, false));
        assertEquals(EntryActivity.class.getName(), open("ttnews://tab").getComponent().getClassName());
        assertNull(open("ttnews://tab?name=video"));

        // The url parameter is decoded back exactly, including its "&" and "=". The reader starts
        // in a new task and loads that address.
        Intent second = open("ttnews://secondReadPage?url=" + URLEncoder.encode("http://m.portal.example/a/3.html?x=1&y=2", "UTF-8"));
        assertEquals(TTNewsSecondReadActivity.class.getName(), second.getComponent().getClassName());
        assertEquals("http://m.portal.example/a/3.html?x=1&y=2", second.getStringExtra("url"));
        assertTrue((second.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        WebView page = Robolectric.buildActivity(TTNewsSecondReadActivity.class, second).setup().get().findViewById(R.id.webview);
        assertEquals("http://m.portal.example/a/3.html?x=1&y=2", shadowOf(page).getLastLoadedUrl());

        // missing or unreadable parameters: nothing is opened, the screen still closes
        assertNull(open("ttnews://secondReadPage"));
        // An empty data parameter, text that is not JSON, and JSON with an empty title each open
        // nothing.
        assertNull(open("ttnews://firstReadPage?data="));
        assertNull(open("ttnews://firstReadPage?data=%7Bnot%20json"));
        assertNull(open("ttnews://firstReadPage?data=" + URLEncoder.encode("{\"title\":\"\",\"type\":3}", "UTF-8")));
    }

    @Test
    public void aLinkItCannotReadGoesHomeAndIsReported() {
        ShadowLog.clear();
        // An intent with no data still goes home to tab 0. A NullPointerException is logged under
        // the MobclickAgent tag.
        Intent home = run(new Intent(app, SchemeActivity.class)); // started with no link at all
        assertEquals(EntryActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra(EntryActivity.KEY_TAB_JUMP, -1));
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Using |= keeps the result true once any matching log item has been seen.
            reported |= item.throwable instanceof NullPointerException && "MobclickAgent".equals(item.tag);
        }
        assertTrue(reported);
    }
}
