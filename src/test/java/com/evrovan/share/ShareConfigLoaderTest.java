package com.evrovan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evrovan.app.SogouPreferences;
import com.evrovan.sharelib.core.ShareParams;
import com.evrovan.sharelib.core.ShareType;
import com.evrovan.weixintopic.config.ConfigFetcher;
import com.evrovan.weixintopic.config.ConfigResponse;
import com.taltevel.common.net.http.request.ConvertCallback;
import com.taltevel.common.net.http.request.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInRunner;
import standin.StandInServer;

@RunWith(StandInRunner.class)
public class ShareConfigLoaderTest {

    /** The templates are cached in a static map; a new app process starts without them. */
    static void newProcess() throws Exception {
        // The map is private and static: read by reflection and cleared in place.
        Field cache = ShareConfigLoader.class.getDeclaredField("shareConfigMap");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        // SogouPreferences keeps the preferences of the first test's application: drop a stored update.
        ShareConfigLoader.loadShareConfig(new JSONObject("{share:{code:ok,result:{}}}"));
        newProcess();
    }

    private static ShareContent article() {
        // Title, link, author, picture and read count are the values the templates fill.
        ShareContent content = new ShareContent();
        content.setTitle("春节返程高峰");
        content.setLink("http://m.portal.example/a1");
        content.setAuthor("示例日报");
        content.setImageUrl("http://images.example/1.png");
        content.setReadCount("12");
        return content;
    }

    @Test
    public void templateIsFilledFromTheContent() {
        ShareParams params = ShareConfigLoader.buildShareParams(article(), 2, "微信", null);
        assertEquals("春节返程高峰", params.getTitle());
        // The WeChat template puts the author and the read count into its text.
        assertEquals("来自示例日报，12人已阅读", params.getText());
        assertEquals("http://images.example/1.png", params.getImageUrl());
        assertEquals("http://m.portal.example/a1", params.getUrl());

        // Values left out empty their placeholders; a missing picture becomes the app's icon.
        ShareParams bare = ShareConfigLoader.buildShareParams(new ShareContent(), 2, "微信", null);
        assertEquals("来自，人已阅读", bare.getText());
        // Content with no picture gets the app's icon link.
        assertEquals("http://res.example/icon_001.png", bare.getImageUrl());

        // For type 6 the QQ template gives an image share.
        assertEquals(ShareType.Image, ShareConfigLoader.buildShareParams(article(), 6, "QQ", null).getShareType());
        // No template for emoji in the asset: nothing to share.
        assertNull(ShareConfigLoader.buildShareParams(article(), 7, "微信", null));
    }

    @Test
    public void templatesComeFromTheFetchedConfig() throws Exception {
        StandInServer.start();
        AtomicReference<ConfigResponse> fetched = new AtomicReference<>();
        ConfigFetcher.fetch(RuntimeEnvironment.getApplication(), new ConvertCallback<JSONObject, ConfigResponse>() {
            @Override
            public ConfigResponse convert(Response<JSONObject> response) {
                return null;
            }

            @Override
            public void onResponse(Response<JSONObject> response, ConfigResponse result) {
                fetched.set(result);
            }
        });
        // Runs the main looper until the callback has stored a result.
        Ui.waitFor(fetched::get);
        // The server's template for QQ counts the readers; the bundled one does not.
        assertEquals("来自示例日报，12人已阅读", ShareConfigLoader.buildShareParams(article(), 2, "QQ", null).getText());
    }

    @Test
    public void assetTemplatesUntilAConfigUpdateWhichIsKeptUntilAnUnversionedOne() throws Exception {
        // The asset's QQ template names no read count.
        assertEquals("来自示例日报，分享自天天新闻", ShareConfigLoader.buildShareParams(article(), 2, "QQ", null).getText());

        // An update with sig s1 and shareversioncode 2 replaces the QQ template with
        // "{{author}}推荐".
        ShareConfigLoader.loadShareConfig(new JSONObject("{share:{code:ok,sig:s1,result:{shareversioncode:2,"
                + "qq:{data:[{from:weixinheadlines,title:'{{title}}',content:'{{author}}推荐',imageurl:'',screenshot:false}]}}}}"));
        assertEquals("示例日报推荐", ShareConfigLoader.buildShareParams(article(), 2, "QQ", null).getText());
        // The update's sig is stored under CONFIGS_SHARE.
        assertEquals("s1", SogouPreferences.getInstance().getString("CONFIGS_SHARE", ""));
        // After a restart the stored update is used again, not the asset.
        newProcess();
        assertEquals("示例日报推荐", ShareConfigLoader.buildShareParams(article(), 2, "QQ", null).getText());

        // A config without shareversioncode drops the stored update, so after the next restart the
        // asset template is back.
        ShareConfigLoader.loadShareConfig(new JSONObject("{share:{code:ok,result:{}}}"));
        newProcess();
        assertEquals("来自示例日报，分享自天天新闻", ShareConfigLoader.buildShareParams(article(), 2, "QQ", null).getText());
    }
}
