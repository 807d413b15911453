/*
 * Shows a cached full-screen start-page ad for up to three seconds before the main page, and keeps
 * that ad's configuration. StartPageAd.requestStartPage fetches the config with the last known
 * sig, rewrites the cache file only when the sig changes, and preloads the ad image. On launch,
 * SplashActivity parses the cache and calls gotoStartPageActivity, which counts the show before
 * starting this activity. This activity leaves at once if the image is not cached. Otherwise it
 * shows the image and arms a three-second timer; a tap or the skip button cancels the timer and
 * navigates right away. Cache reads and writes, including the show-count update, share the
 * StartPageAd class lock.
 */
package com.evrovan.ttnews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.base.BaseActivity;
import com.evrovan.pingback.PingBackProviders;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.log.Logger;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.taltevel.common.net.http.core.ResponseCallback;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.util.FileUtils2;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.target.RecyclingImageView;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StartPageActivity extends BaseActivity {

    /**
     * Intent extra key; the ad travels through the Intent as a Serializable.
     */
    private static final String KEY_START_PAGE = "key_star_tpage";
    private static final long RESIDENCE_TIME_AD = 3000;

    private static final int MSG_ID_GOTO_MAIN = 1;
    StartPageAd startPage;
    /**
     * Created with the activity on the main thread. Its only message sends the user to the home
     * tab once the display time runs out.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_GOTO_MAIN:
                    gotoMainActivity(EntryActivity.TAB_HOME);
                    break;
            }
        }
    };

    public static void gotoStartPageActivity(Context context, StartPageAd startPageAd) {
        // The count is persisted even if the activity then redirects at once because the image is
        // not cached.
        startPageAd.recordShow();

        Intent intent = new Intent(context, StartPageActivity.class);
        intent.putExtra(KEY_START_PAGE, startPageAd);
        context.startActivity(intent);
    }

    private void gotoMainActivity(int index) {
        SplashActivity.gotoMainActivity(this, true, index);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processIntent(getIntent());
        // True when processIntent already redirected. Returning here keeps initViews from
        // dereferencing a null startPage.
        if (isFinishing()) {
            // already redirected to the main page
            return;
        }
        setContentView(R.layout.activity_start_page);
        initViews();
    }

    private void processIntent(Intent intent) {
        startPage = (StartPageAd) intent.getSerializableExtra(KEY_START_PAGE);

        // The ad is only shown when its image is already in the image cache, so a missing or
        // still-downloading image never produces a blank ad screen.
        if (startPage == null || !ImageLoader.isCached(startPage.iconUrl, true)) {
            gotoMainActivity(EntryActivity.TAB_HOME);
        }
    }

    private void initViews() {

        RecyclingImageView splashAd = (RecyclingImageView) findViewById(R.id.iv_splash_ad);
        // The image is already cached, as processIntent checked, so it can appear without a
        // network fetch.
        ImageLoader.load(startPage.iconUrl).into(splashAd);
        splashAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onImgClicked();
                // Removed after navigation so the pending timer message does not start
                // EntryActivity a second time.
                mHandler.removeMessages(MSG_ID_GOTO_MAIN);
            }
        });

        findViewById(R.id.splash_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoMainActivity(EntryActivity.TAB_HOME);
                mHandler.removeMessages(MSG_ID_GOTO_MAIN);
            }
        });

        // If neither the image nor skip is pressed within 3000 ms, the handler moves on to the
        // home tab.
        mHandler.sendEmptyMessageDelayed(MSG_ID_GOTO_MAIN, RESIDENCE_TIME_AD);
    }

    @Override
    protected boolean onBackKeyDown() {
        return true;
    }

    private void onImgClicked() {
        // Type "1" goes home and records a landing. Type "2" opens the article, or goes home when
        // the parsed ad is not an article ad. Every other type goes home without tracking.
        switch (startPage.adType) {
            case "1":
                gotoMainActivity(EntryActivity.TAB_HOME);
                track();
                break;
            case "2":
                // parseResponse builds an ArticleStartPageAd only for id "2", so this check guards
                // against a mismatch between adType and the actual class.
                if (startPage instanceof ArticleStartPageAd) {
                    gotoWeixinReadPage(((ArticleStartPageAd) startPage).article);
                    track();
                } else {
                    gotoMainActivity(EntryActivity.TAB_HOME);
                }
                break;
            default:
                gotoMainActivity(EntryActivity.TAB_HOME);
        }
    }

    private void track() {
        UmengStats.onEvent("startpage_land");
        LogUploader.sendLog("2000", "1");
    }

    private void gotoWeixinReadPage(NewsEntity newsEntity) {
        // Opens the article instead of EntryActivity, and finishing keeps the ad screen out of the
        // back stack.
        TTNewsFirstReadActivity.gotoActivity(this, newsEntity, TTNewsFirstReadActivity.FROM_START_PAGE);
        finish();
    }

    public static class ArticleStartPageAd extends StartPageAd {
        NewsEntity article;

        public ArticleStartPageAd() {
        }

        /**
         * Converts the whole "json" object into a NewsEntity. A null result becomes a
         * JSONException, which parseResponse turns into a null ad.
         */
        static ArticleStartPageAd parseArticle(JSONObject jsonObject) throws JSONException {
            ArticleStartPageAd ad = new ArticleStartPageAd();
            ad.article = NewsEntity.fromString(jsonObject.toString());
            if (ad.article == null) {
                throw new JSONException("");
            }
            return ad;
        }
    }

    public static class StartPageAd implements Serializable {
        /**
         * Static, so it is not serialized with the ad and is shared by every instance. It holds
         * the sig last remembered from the cache or the server.
         */
        private static String lastSig;
        private String adType;
        private String startTime;
        private String endTime;
        private int durationTime;
        private int showTimes;
        /**
         * Loaded from the cached "has_show_times" and raised by recordShow.
         */
        private int hasShowTimes;
        private String iconUrl;
        private String sig;

        private String link;

        private StartPageAd() {
        }

        /**
         * Increments the in-memory count and writes it into the cached JSON at
         * result.startpage.result.has_show_times, so the next parse of the cache sees the new
         * count.
         */
        public void recordShow() {
            hasShowTimes++;
            persistShowTimes(hasShowTimes);
        }

        /**
         * Times are epoch seconds, multiplied by 1000 to compare with milliseconds. With start
         * "100" and end "200", the ad is valid from 100000 to 200000 ms. An empty end time means
         * never expired, and the start time is then not checked.
         */
        public boolean isOutOfDate() {
            if (!TextUtils.isEmpty(endTime)) {
                try {
                    long now = System.currentTimeMillis();
                    return now > Long.valueOf(endTime) * 1000 || now < Long.valueOf(startTime) * 1000;
                } catch (Exception e) {
                    // unparsable times count as expired
                }
                return true;
            }
            return false;
        }

        public boolean isShowLimitReached() {
            // Example with show_times 2: after two recordShow calls has_show_times is 2 and the
            // limit is reached.
            return (hasShowTimes >= showTimes && showTimes != 0);
        }

        public void rememberSig() {
            StartPageAd.lastSig = sig;
        }

        private void persistShowTimes(int showTimes) {
            // Uses the same lock as the static synchronized load and save methods, so this read,
            // modify and write cannot interleave with them.
            synchronized (StartPageAd.class) {
                String cache = loadFromCache();
                try {
                    JSONObject json = new JSONObject(cache);
                    JSONObject result = json.getJSONObject("result");
                    JSONObject startpage = result.getJSONObject("startpage");
                    JSONObject startResult = startpage.getJSONObject("result");
                    startResult.put("has_show_times", showTimes);
                    saveToCache(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns an ad only when status is 1 and startpage.code is "ok". Any missing required
         * field or other exception yields null. The optInt fields default to 0, so a missing
         * show_times means unlimited.
         */
        public static StartPageAd parseResponse(String result) {
            if (TextUtils.isEmpty(result)) {
                return null;
            }
            StartPageAd startPage = null;
            try {
                JSONObject object = new JSONObject(result);
                int res = object.optInt("status");
                if (res == 1) {
                    JSONObject resultObj = object.getJSONObject("result");
                    JSONObject startpage = resultObj.getJSONObject("startpage");
                    String code_msg = startpage.optString("code");
                    if (code_msg.equals("ok")) {
                        JSONObject oRes = startpage.optJSONObject("result");
                        String adType = oRes.getString("id");
                        // Only "2" builds an article ad. Every other id, listed or not, is parsed
                        // as a plain ad with a "link".
                        switch (adType) {
                            case "2":
                                startPage = ArticleStartPageAd.parseArticle(oRes.getJSONObject("json"));
                                break;
                            case "1":
                            case "3":
                            case "4":
                            case "5":
                            case "6":
                            case "7":
                            case "8":
                            case "9":
                            default:
                                startPage = parseStartPage(oRes.getJSONObject("json"));
                                break;
                        }

                        startPage.adType = adType;
                        startPage.iconUrl = oRes.getString("iconUrl");
                        startPage.startTime = oRes.getString("start_time");
                        startPage.endTime = oRes.getString("end_time");
                        startPage.durationTime = oRes.optInt("duration_time");
                        startPage.showTimes = oRes.optInt("show_times");
                        startPage.hasShowTimes = oRes.optInt("has_show_times");
                        // The sig is read from the startpage object, one level above the ad
                        // fields.
                        startPage.sig = startpage.getString("sig");
                    }
                }
            } catch (Exception e) {
                startPage = null;
            }
            return startPage;
        }

        static StartPageAd parseStartPage(JSONObject json) throws JSONException {
            StartPageAd startPage = new StartPageAd();
            startPage.link = json.getString("link");
            return startPage;
        }



        private static String getCacheFile() {
            return SogouApplication.getInstance().getCacheDir() + "/startpageconfig";
        }

        public static void requestStartPage() {
            // Sends lastSig with the request. When the returned sig matches, the cache is left as
            // is, which keeps the locally persisted show count. A new sig replaces the cache with
            // the raw response, so the count restarts from the server's has_show_times.
            PingBackProviders.getWeixinTopic().fetchStartPage(null,
                    lastSig, new ResponseCallback<StartPageAd>() {

                        @Override
                        public StartPageAd convert(Response<String> res) {
                            StartPageAd result = StartPageAd.parseResponse(res.getData());
                            // sig is never null here because getString requires it. While lastSig
                            // is still null, the comparison fails and the response is saved.
                            if (result != null && !result.sig.equals(lastSig)) {
                                result.rememberSig();
                                StartPageAd.saveToCache(res.getData());
                            }
                            return result;
                        }

                        @Override
                        public void onFail(Response<String> res) {
                            Logger.logDebug(res.toString());
                        }

                        @Override
                        public void onResult(Response<String> sender, StartPageAd result) {
                            if (result != null) {
                                final String imgUrl = result.iconUrl;
                                if (!TextUtils.isEmpty(imgUrl)) {
                                    if (!ImageLoader.isCached(imgUrl, true)) {
                                        // Preloading lets processIntent's cache check pass on a
                                        // later launch.
                                        ImageLoader.load(imgUrl).preload();
                                    }
                                }
                            }
                        }
                    });
        }

        private static synchronized void saveToCache(String jsonContent) {
            FileUtils2.writeString(getCacheFile(), jsonContent, false);
        }

        public static synchronized String loadFromCache() {
            String file = getCacheFile();
            // Returns null when no cache file exists, and parseResponse turns that into no ad.
            return !FileUtils2.exists(file) ? null : FileUtils2.readString(file);
        }
    }
}
