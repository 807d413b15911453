package com.evrovan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.PicNewsReadActivity;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.entity.NewsEntity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInRunner;
import standin.StandInServer;

@RunWith(StandInRunner.class)
public class ShareHelperTest {

    /**
     * The page link; copying it leaves it unshortened, and sharing the page sends it to be
     * shortened.
     */
    private static final String PAGE = "http://m.portal.example/h5/act1.html";

    /**
     * Set by openSheetInBrowser, then read for the intents the browser starts.
     */
    private BrowserActivity browser;

    @BeforeClass
    public static void startServer() throws Exception {
        // Static, so it runs once before all the tests of the class.
        StandInServer.start();
    }

    /** A page in the browser, its title-bar menu, 分享: the share sheet. */
    private ShareDialog openSheetInBrowser() {
        // KEY_SHOW_MORE_MENU adds the title-bar menu that holds 分享.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra(BrowserActivity.KEY_SHOW_TITLE, "活动")
                .putExtra(BrowserActivity.KEY_OPEN_URL, PAGE)
                .putExtra(BrowserActivity.KEY_SHOW_MORE_MENU, true);
        browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        Ui.tap(browser.findViewById(R.id.titlebar_right_btn));
        AppRun.tapText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "分享");
        // The sheet is the latest dialog shown.
        return (ShareDialog) ShadowDialog.getLatestDialog();
    }

    /** The last link the stand-in server was asked to shorten. */
    private static void assertShortened(String url, String type) {
        // Reads the last request received at /api/create; at least one must have arrived.
        List<StandInServer.Request> asked = StandInServer.received("/api/create");
        StandInServer.Request last = asked.get(asked.size() - 1);
        assertEquals(url, last.params.get("url"));
        assertEquals(type, last.params.get("type"));
    }

    @Test
    public void pageSharedToInstalledWeChatWithShortLink() throws Exception {
        AppRun.install("com.tencent.mm");
        // Items are found by tag; here "微信".
        Ui.tapShareItem(openSheetInBrowser(), "微信");

        // The share starts only after the link is shortened off the main thread, so the start is
        // waited for.
        Intent sent = Ui.waitFor(() -> shadowOf(browser).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text ends with a newline and a tiny.example link with a numeric id; (?s) lets the
        // leading text span lines.
        assertTrue(text, text.matches("(?s).*\\nhttp://tiny\\.example/\\d+"));
        // The page went to the shortener with type "page".
        assertShortened(PAGE, "page");
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void platformWhoseAppIsMissingOnlyToasts() throws Exception {
        ShareDialog sheet = openSheetInBrowser();
        // QQ is not installed in this test.
        Ui.tapShareItem(sheet, "QQ");

        assertEquals("您还没有安装QQ客户端，请安装后重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(browser).getNextStartedActivity());
        // No share starts and the sheet stays open.
        assertTrue(sheet.isShowing());
    }

    @Test
    public void copyLinkCopiesThePageLinkAndAVideosShortLink() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        Ui.tapShareItem(openSheetInBrowser(), "copy_link");
        // The page link is copied as it is, with no shortening.
        assertEquals(PAGE, clipboard.getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // A feed video card's share: the link is shortened first.
        ShareContent video = new ShareContent();
        video.setLink("http://m.portal.example/video/v1.html");
        video.setVideo(true);
        // A video card's share opened directly, with a default listener.
        ShareHelper.showShareDialogWithListener(browser, null, 2, video, null, new ShareHelper.DefaultShareListener());
        Ui.tapShareItem((ShareDialog) ShadowDialog.getLatestDialog(), "copy_link");
        // The page link stays on the clipboard until the short one arrives, so only a tiny.example
        // link ends the wait.
        String copied = Ui.waitFor(() -> clipboard.getText().toString().startsWith("http://tiny.example/")
                ? clipboard.getText().toString() : null);
        assertTrue(copied, copied.matches("http://tiny\\.example/\\d+"));
        // The video link was shortened with type "video".
        assertShortened(video.getLink(), "video");
    }

    @Test
    public void pictureReaderShareToQzoneCarriesAShortImageLinkAndIsCounted() throws Exception {
        AppRun.install("com.tencent.mobileqq");
        // A picture item built from feed JSON, with one picture and QQ installed.
        NewsEntity pictures = NewsEntity.fromJson(new JSONObject("{title:'组图：航拍冬日雪乡',type:6,"
                + "link:'http://m.portal.example/a/9.html',img_list:['http://images.example/280x340/00acc1.png'],"
                + "pub_source:'摄影世界',read_num:2233}"));
        Activity feed = Robolectric.buildActivity(BaseActivity.class).setup().get();
        PicNewsReadActivity.gotoPicNewsReadActivity(feed, pictures, 2);
        // The reader is built from the intent the feed started.
        PicNewsReadActivity reader = Robolectric.buildActivity(PicNewsReadActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        Ui.tap(reader.findViewById(R.id.share));
        Ui.tapShareItem((ShareDialog) ShadowDialog.getLatestDialog(), "QQ空间");

        Intent sent = Ui.waitFor(() -> shadowOf(reader).getNextStartedActivity());
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("组图：航拍冬日雪乡\n"));
        // The link shortened is the picture's, with type "image", not the article's.
        assertShortened("http://images.example/280x340/00acc1.png", "image");
        boolean counted = false;
        // The share has to be logged under the MobclickAgent tag as the qzone share event.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            counted |= item.msg.equals("event weixin_read_share_qzone");
        }
        assertTrue(counted);
    }

    @Test
    public void articleReaderShareToWeiboCarriesTheTextAndThePicture() throws Exception {
        AppRun.install("com.sina.weibo");
        NewsEntity article = NewsEntity.fromJson(new JSONObject("{title:'新一代量子计算原型机亮相',type:0,"
                + "link:'http://m.portal.example/a/1.html',img_list:['http://images.example/280x340/00acc1.png'],"
                + "pub_source:'科技前沿',read_num:120}"));
        Activity feed = Robolectric.buildActivity(BaseActivity.class).setup().get();
        TTNewsFirstReadActivity.gotoActivity(feed, article, TTNewsFirstReadActivity.FROM_WEIXIN_TOPIC, 0, null, 2);
        // AppRun.next waits for the feed to start the reader.
        TTNewsFirstReadActivity reader = Robolectric.buildActivity(TTNewsFirstReadActivity.class, AppRun.next(feed)).setup().get();
        Ui.tap(reader.findViewById(R.id.share));
        Ui.tapShareItem((ShareDialog) ShadowDialog.getLatestDialog(), "新浪微博");

        Intent weibo = Ui.waitFor(() -> shadowOf(reader).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, weibo.getAction());
        assertEquals("com.sina.weibo", weibo.getPackage());
        // The Weibo text opens with the title in 【】.
        assertTrue(weibo.getStringExtra(Intent.EXTRA_TEXT).startsWith("【新一代量子计算原型机亮相】"));
        // The picture attached through EXTRA_STREAM is decoded; the test expects the size named in
        // the picture link's path.
        Bitmap picture = BitmapFactory.decodeStream(reader.getContentResolver()
                .openInputStream((Uri) weibo.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals("280x340", picture.getWidth() + "x" + picture.getHeight());
    }
}
