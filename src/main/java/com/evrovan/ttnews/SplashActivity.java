/*
 * Routes each launch from the splash screen to its next screen. onCreate stamps START_TIME, then
 * parses the cached start-page ad: a valid one opens StartPageActivity, and anything else goes to
 * EntryActivity. The static gotoMainActivity overloads are the shared exit path, also used by
 * StartPageActivity. They optionally mark the launch timer, start EntryActivity with a tab index
 * in the "entry.tab.jump" extra, suppress the transition animation and finish the caller.
 */
package com.evrovan.ttnews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.evrovan.app.AppConfig;
import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.AppLaunchTimer;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.view.dlg.DialogCallback;
import com.evrovan.ttnews.entry.EntryActivity;

import flavor.FlowStatementDialog;
import flavor.FlowStatementPrefs;

public class SplashActivity extends BaseActivity {
    public static long START_TIME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate runs, so the flag is already false while the base class's
        // onCreate executes whenever the flow statement still needs showing.
        if (FlowStatementPrefs.isNeedShowFlowStatement()) {
            mIsAllowNetRequest = false;
        }
        // Public static timestamp taken before super.onCreate, so it covers the base class setup
        // as well.
        START_TIME = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        if (isTest()) {
            finish();
        } else {
            checkToStartPage();
        }
    }

    private boolean isTest() {
        return false;
    }

    private void checkToStartPage() {
        // loadFromCache returns null when no cache file exists, and parseResponse returns null for
        // empty or malformed JSON, so a first launch goes straight to the main page.
        StartPageActivity.StartPageAd startAd = StartPageActivity.StartPageAd.parseResponse(StartPageActivity.StartPageAd.loadFromCache());
        if (startAd != null) {
            // Stores this cached config's sig in the static lastSig, so the next requestStartPage
            // sends it and only rewrites the cache when the server's sig differs.
            startAd.rememberSig();
            // show_times 0 means unlimited; with show_times 3 and has_show_times 3 the limit is
            // reached and the ad is skipped.
            if (startAd.isOutOfDate() || startAd.isShowLimitReached()) {
                gotoMainActivity(true);
            } else {
                // The show is counted and persisted inside gotoStartPageActivity before the
                // activity starts; the splash finishes so Back cannot return to it.
                StartPageActivity.gotoStartPageActivity(this, startAd);
                finish();
            }
        } else {
            gotoMainActivity(true);
        }
    }

    private boolean checkToIntroduction() {
        return false;
    }

    /**
     * 次版本升级后一周内展示升级页
     */
    private void showFirstReleaseStyle() {
        // Created on the thread running this method, so the delayed Runnable later runs on that
        // same thread.
        Handler handler = new Handler();

        // -1 is the sentinel for no timestamp stored yet.
        long first_release_time = SogouPreferences.getInstance().getLong(
                "first_release_time", -1L);
        /**
         * 如果次版本升级后的一周内都需要展示
         */
        if (first_release_time == -1L ||
                //现在还没超出7天
                (System.currentTimeMillis() - first_release_time <= 604800000)) {

            // 记录当前次版本升级的时间,只更新一次
            if (first_release_time == -1L) {
                // Stored only on the first pass, so the display window is measured from the first
                // time this screen showed, not from each launch.
                SogouPreferences.getInstance().setLong("first_release_time", System.currentTimeMillis());
            }
            setContentView(R.layout.activity_splash_first_release);

            /*
             * 按应用市场展示不同图片
             */
            int drawable_src = 0;
            // A marketIndex outside 0..7 leaves drawable_src at 0, and setBackgroundResource(0)
            // removes the background.
            if (AppConfig.marketIndex == 0) {
                drawable_src = R.drawable.first_release_ic_baidu;
            } else if (AppConfig.marketIndex == 1) {
                drawable_src = R.drawable.first_release_ic_yyb;
            } else if (AppConfig.marketIndex == 2) {
                drawable_src = R.drawable.first_release_ic_lenovo;
            } else if (AppConfig.marketIndex == 3) {
                drawable_src = R.drawable.first_release_ic_mobilemarket;
            } else if (AppConfig.marketIndex == 4) {
                drawable_src = R.drawable.first_release_ic_sogou;
            } else if (AppConfig.marketIndex == 5) {
                drawable_src = R.drawable.first_release_ic_huawei;
            } else if (AppConfig.marketIndex == 6) {
                drawable_src = R.drawable.first_release_ic_jinli;
            } else if (AppConfig.marketIndex == 7) {
                drawable_src = R.drawable.first_release_ic_360;
            }

            ImageView firstImage = (ImageView) findViewById(R.id.first_release_pic);
            firstImage.setBackgroundResource(drawable_src);
            firstImage.setVisibility(View.GONE);

            /**
             * 展示三秒以后跳转主页
             */
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.introductionEnabled && checkToIntroduction()) {
                        return;
                    }

                    // Passes false, so the launch timer is not marked on this delayed path.
                    gotoMainActivity(false);
                }
            }, 3000);
        } else {// 一周以后直接走正常版本开机动画
            gotoMainActivity(true);
        }
    }

    private void checkToShowFlowStatement() {
        if (FlowStatementPrefs.isNeedShowFlowStatement()) {
            // Declining exits the whole application. Accepting starts the network-dependent tasks
            // and then opens the main page without recording the launch time.
            FlowStatementDialog.showFlowStatement(this, new DialogCallback() {
                @Override
                public void onNegativeClick() {
                    SogouApplication.getInstance().exit();
                }

                @Override
                public void onPositiveClick() {
                    SogouApplication.getInstance().initNeedNetworkRequestTask(true);
                    gotoMainActivity(false);
                }
            });
        } else {
            gotoMainActivity(true);
        }
    }

    /**
     * Opens no particular tab and does not mark the launch timer.
     */
    public static void gotoMainActivity(Activity activity) {
        gotoMainActivity(activity, false, EntryActivity.TAB_NONE);
    }

    public static void gotoMainActivity(Activity activity, boolean recordLaunch, int index) {
        if (recordLaunch) {
            AppLaunchTimer.getInstance().markResume();// 记录开机加载时间
        }

        Intent intent = new Intent(activity, EntryActivity.class);
        // EntryActivity reads this extra to choose its tab; callers pass TAB_NONE or TAB_HOME.
        intent.putExtra("entry.tab.jump", index);
        activity.startActivity(intent);

        // Zero resources disable the open and close animations for this switch.
        activity.overridePendingTransition(0, 0);
        // Finishing the caller keeps it out of the back stack, so Back from EntryActivity does not
        // return to the splash or ad.
        activity.finish();
    }

    private void gotoMainActivity(boolean record) {
        gotoMainActivity(this, record, EntryActivity.TAB_NONE);
    }

    /**
     * 闪屏页禁用返回键
     */
    @Override
    protected boolean onBackKeyDown() {
        return true;
    }

}
