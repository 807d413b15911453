/*
 * Base activity that wires each lifecycle step into app-wide stats, push setup and the
 * application's activity list, tracks whether the app went to the background, and routes activity
 * results back to nested fragments. A fragment launched through BaseFragment puts an index path in
 * the intent; the launched activity keeps it in mIndexArray and copies it into its result with
 * saveFragmentIndexToIntent. The caller's onActivityResult then follows that path through fragment
 * managers. Results go first to the share manager, then to the lazily built helpers, and only
 * unconsumed ones reach fragments or super.
 */
package com.evrovan.base;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ValueCallback;

import com.evrovan.app.SogouApplication;
import com.evrovan.base.activityhelper.ActivityHelper;
import com.evrovan.base.activityhelper.DownloadToastHelper;
import com.evrovan.base.helper.FileChooserHelper;
import com.evrovan.log.LocationHelper;
import com.evrovan.passportsdk.share.ShareManagerFactory;
import com.evrovan.sharelib.ShareSDK;
import com.evrovan.sharelib.SogouPassportController;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.taltevel.common.async.task.core.TaskCanceler;
import com.taltevel.common.util.ArrayUtil;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.ListUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends FragmentActivity {

    /**
     * Set to the simple class name in onCreate, so it is null before that.
     */
    public String TAG;
    private boolean mIsDestroyed = false;
    private boolean mIsActiveInFront = false;
    /**
     * Static and shared by all instances; fetched once from the application context on the first
     * onCreate.
     */
    private static ActivityManager mActivityManager;
    /**
     * Static and starting true, so the first onStart of the process counts as coming to the front
     * and refreshes location.
     */
    private static boolean isAppBroughtToBackground = true;

    protected com.evrovan.app.SogouPreferences mSogouPerference;
    /**
     * Index path read from the launching intent; stays null when the intent carries none.
     */
    private int[] mIndexArray = null;
    /**
     * Gates push setup, session, page and stats calls in onCreate, onStart, onResume, onPause and
     * onStop; a subclass must set it to false before those callbacks run to skip them.
     */
    protected boolean mIsAllowNetRequest = true;
    /**
     * 0xffff is the largest value that fits in the low 16 bits kept for fragment-started requests,
     * and MAX_REQUEST_CODE aliases it.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 0x0000ffff;
    public static final int REQUEST_CODE_SHOW_GOTO_DOWNLOAD_PAGE_TOAST = 0x0000fffe;
    public static final int MAX_REQUEST_CODE = REQUEST_CODE_FILE_CHOOSER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG and preferences are set before super.onCreate so anything that super.onCreate
        // triggers already sees them.
        TAG = this.getClass().getSimpleName();
        mSogouPerference = com.evrovan.app.SogouPreferences.getInstance();
        super.onCreate(savedInstanceState);

        if(getIntent() != null){
            mIndexArray = getIntent().getIntArrayExtra(com.evrovan.base.BaseFragment.KEY_INDEX_ARRAY);
        }

        // Paired with removeActivityFromList in onDestroy.
        SogouApplication.getInstance().addActivityToList(this);

        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) SogouApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        }

        if (mIsAllowNetRequest) {
            com.evrovan.ttnews.push.PushNotifier.initPush(this);
            com.evrovan.ttnews.push.PushNotifier.onActivityShown(this);
        }

        com.evrovan.ttnews.push.ActiveDateHelper.saveLastActiveAppDate();

        log("onCreate");
    }

    protected void log(String msg) {
    }

    @Override
    protected void onStart() {
        if (mIsAllowNetRequest) {
            com.evrovan.app.stats.LogUploader.onSessionStart();
            // 从后台切换到前台时
            if (isAppBroughtToBackground()) {
                updateLocation();
                isAppBroughtToBackground = false;
            }
        }
        super.onStart();
        log("onStart");
    }

    private void updateLocation() {
    }

    @Override
    protected void onResume() {
        // Set before super.onResume and cleared in onPause, so isActiveInFront covers the resumed
        // span.
        mIsActiveInFront = true;
        if (mIsAllowNetRequest) {
            com.evrovan.plus.SogouPlus.onResume(this);
            // The stats work is wrapped in a Runnable and checks mIsAllowNetRequest again inside,
            // because the flag can change before the Runnable runs.
            com.evrovan.log.UiThreadRunner.runOnActivityUi(this, new Runnable() {
                @Override
                public void run() {
                    com.evrovan.app.stats.LogUploader.sendLog("-80", "-80");
                    com.evrovan.log.ActivationHelper.activateOnce(SogouApplication.getInstance());
                    if (mIsAllowNetRequest) {
                        if (isOpenSogouMTA()) {
                            com.evrovan.app.stats.UmengStats.onPageStart(getActName());
                        }
                        // Sends "0#" plus the full class name here and "1#" plus the same name in
                        // onPause, so each pair brackets one visit.
                        com.evrovan.app.stats.LogUploader.sendLog("1000", "0#" + getActName());
                        com.evrovan.app.stats.UmengStats.onResume(BaseActivity.this);
                    }
                }
            });
        }

        com.evrovan.log.BrightnessHelper.applyScreenBrightness(SogouApplication.getInstance(), super.getWindow());

        super.onResume();

        SogouPassportController.onResume(this);
        log("onResume");
    }

    private String getActName(){
        return this.getClass().getName();
    }

    /**
     * 读取剪贴板中的文本
     * @return 剪贴板中的文本；剪贴板为空、不是文本数据或发生异常时返回null
     */
    @TargetApi(11)
    private String getClipData(){
        // Returns null when there is no clip or it is not plain text; a null item text throws
        // inside the try and also yields null.
        String data = null;
        try {
            ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            if(!clipboardManager.hasPrimaryClip())
                return data;
            ClipDescription description = clipboardManager.getPrimaryClipDescription();
            if(!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                return data;
            ClipData clipData = clipboardManager.getPrimaryClip();
            data = clipData.getItemAt(0).getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    /**
     * @return 剪贴板中的数据；发生异常时返回null
     */
    private String getClipDataOld(){
        // A null clipboard text makes toString throw, which is caught, so the result is null.
        String data = null;
        try {
            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            data = clipboardManager.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    protected void onPause() {
        mIsActiveInFront = false;

        super.onPause();

        if (mIsAllowNetRequest) {
            if (isOpenSogouMTA()) {
                com.evrovan.app.stats.UmengStats.onPageEnd(getActName());
            }
            com.evrovan.app.stats.LogUploader.sendLog("1000", "1#" + getActName());
            com.evrovan.app.stats.UmengStats.onPause(this);
            com.evrovan.plus.SogouPlus.onPause(this);
        }

        SogouPassportController.onPause(this);

        log("onPause");
    }

    @Override
    protected void onStop() {
        if (mIsAllowNetRequest) {
            com.evrovan.app.stats.LogUploader.onSessionEnd();
        }
        super.onStop();

        // The coverage dump runs on both stop and destroy while the config flag is on.
        if (com.evrovan.app.AppConfig.codeCoveryEnabled) {
            generateCoverageReport();
        }

        // 如果切换到后台，将状态记录
        if (!isAppBroughtToBackground()) {
            saveAppBackgroundState();
        }

        log("onStop");

    }

    public final boolean isAppBroughtToBackground() {
        return isAppBroughtToBackground;
    }

    private void saveAppBackgroundState() {
        try {
            // Reads only the top task: a foreign package on top means the app went to the
            // background, while an empty list or our own package means it is still in front.
            List<ActivityManager.RunningTaskInfo> taskList = mActivityManager
                    .getRunningTasks(1);
            if (!taskList.isEmpty()) {
                ComponentName topActivity = taskList.get(0).topActivity;
                // 切换到后台
                if (!topActivity.getPackageName().equals(getPackageName())) {
                    isAppBroughtToBackground = true;
                } else {
                    // 仍在前台
                    isAppBroughtToBackground = false;
                }
            } else {
                isAppBroughtToBackground = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity销毁时的监听器。
     */
    public interface DestroyListener{
        void call();
    }
    /**
     * Activity销毁时的监听器。
     */
    private LinkedList<DestroyListener> mOnDestroyListeners;

    @Override
    protected void onDestroy() {
        // Listeners run in the order they were added, then the list is cleared so none runs twice.
        if (ListUtil.isNotEmpty(mOnDestroyListeners)) {
            for (DestroyListener listener : mOnDestroyListeners) {
                listener.call();
            }
        }
        if(mOnDestroyListeners != null) {
            mOnDestroyListeners.clear();
        }
        // Set before super.onDestroy so isDestroyed2 and isFinishOrDestroy already report true
        // during teardown.
        mIsDestroyed = true;
        SogouApplication.getInstance().removeActivityFromList(this);
        // Cancels the tasks registered against this activity only; exitApp cancels those
        // registered against the application.
        TaskCanceler.cancelAll(this);
        LocationHelper.destroyLocationClient();

        super.onDestroy();

        if (com.evrovan.app.AppConfig.codeCoveryEnabled) {
            generateCoverageReport();
        }
        log("onDestroy");
    }

    public boolean isDestroyed2() {
        return mIsDestroyed;
    }

    /**
     * True once finish() was called or onDestroy has run.
     */
    public boolean isFinishOrDestroy() {
        return this.isFinishing() || this.isDestroyed2();
    }

    public boolean isActiveInFront() {
        return mIsActiveInFront;
    }

    public void startActivityWithDefaultAnim(Intent intent) {
        this.startActivity(intent);
        // overridePendingTransition right after startActivity applies its enter and exit
        // animations to this transition; the other start and finish helpers follow the same
        // pattern.
        this.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_scale);
    }

    public void startActivityFromBottomAnim(Intent intent) {
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.no_move);
    }

    public void startActivityFromLeftAnim(Intent intent) {
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.activity_in_from_right, R.anim.no_move);
    }

    public void startActivityForResultWithDefaultAnim(Intent intent, int requestCode) {
        this.startActivityForResult(intent, requestCode);
        this.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_scale);
    }

    public void startActivityForResultWithAnimFromTop(Intent intent, int requestCode) {
        this.startActivityForResult(intent, requestCode);
        this.overridePendingTransition(R.anim.activity_in_from_top, R.anim.activity_scale);
    }

    public void finishWithDefaultAnim() {
        this.finish();
        this.overridePendingTransition(R.anim.activity_scale2, R.anim.activity_out_to_right);
    }

    public void finishWith2BottomAnim() {
        this.finish();
        this.overridePendingTransition(R.anim.no_move, R.anim.activity_out_to_bottom);
    }

    public void finishWith2RightAnim() {
        this.finish();
        this.overridePendingTransition(R.anim.no_move, R.anim.activity_out_to_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key goes to onBackKeyDown; when it returns false the key still reaches
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (onBackKeyDown()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Override and return true to consume the back key.
     */
    protected boolean onBackKeyDown() {
        // 默认处理，子类若要重写，返回true即可
        return false;
    }

    private GestureDetector mGestureDetector;
    private boolean mIsGestureOn;

    protected void setGestureCloseOn() {
        mIsGestureOn = true;
        // 手势回退
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                // A fling closes the page when rightward speed exceeds 450 px/s, exceeds three
                // times the vertical speed and covers at least half the screen width; for example,
                // a 1080 px screen needs 540 px of travel. A zero velocityY makes the ratio
                // infinite, so a purely horizontal fling passes.
                if (velocityX > 450 && velocityX / Math.abs(velocityY) > 3
                        && e1 != null && e2 != null
                        && e2.getX() - e1.getX() >= DensityUtil.getScreenWidth() * 0.5f) {
                    onGestureL2R();
                }
                // Returns super's result, so detecting the fling does not consume it.
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        };

        mGestureDetector = new GestureDetector(this, gestureListener);
    }

    /**
     * Default reaction to the swipe; subclasses override to do something other than finishing.
     */
    protected void onGestureL2R() {
        BaseActivity.this.finishWithDefaultAnim();
    }

    /**
     * Dropping the detector is enough to stop detection, since dispatchTouchEvent checks both
     * fields.
     */
    protected void setGestureCloseOff() {
        mIsGestureOn = false;
        mGestureDetector = null;
        getWindow().getDecorView().setOnTouchListener(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // The detector sees every event first but never consumes it; the event still goes
            // through normal dispatch.
            if (mIsGestureOn && mGestureDetector != null) {
                mGestureDetector.onTouchEvent(ev);
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            // Any exception in dispatch is swallowed and the event reports as not handled.
            e.printStackTrace();
        }
        return false;
    }

    public String getStringById(int id) {
        return getString(id);
    }

    public void exitApp() {
        // Cancels the tasks registered against the application before exiting.
        TaskCanceler.cancelAll(SogouApplication.getInstance());
        SogouApplication.getInstance().exit();
    }

    public void homeKeyEvent() {
        // Opens the home screen in a new task and leaves this activity alive.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    /**
     * Subclasses return false to skip the page start and end calls.
     */
    public boolean isOpenSogouMTA() {
        return true;
    }

    /**
     * 生成测试覆盖报告文件/sdcard/coverage.ec
     */
    private void generateCoverageReport() {
        // Loads the coverage runtime by reflection and calls its dump method; any failure,
        // including a missing class, is silently ignored.
        try {
            final String EMMA_RT_CLASS = "com.vladium.emma.rt.RT";
            final String EMMA_DUMP_METHOD = "dumpCoverageData";

            final File coverageFile = new File("/sdcard/coverage.ec");

            final Class<?> emmaRtClass = Class.forName(EMMA_RT_CLASS);
            final Method dumpMethod = emmaRtClass.getMethod(EMMA_DUMP_METHOD, coverageFile.getClass(), boolean.class, boolean.class);
            dumpMethod.invoke(null, coverageFile, true, false);
        } catch (final Exception e) {

        }
    }

    /**
     * Duplicates are allowed, and each copy is called on destroy.
     */
    public void addOnDestroyListener(DestroyListener listener) {
        if (mOnDestroyListeners == null) {
            mOnDestroyListeners = new LinkedList<>();
        }
        mOnDestroyListeners.add(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The share manager sees every result first; any Throwable is swallowed so result
            // handling continues.
            ShareManagerFactory.onActivityResultData(requestCode,
                    resultCode, data,
                    ShareSDK.iShareResponseUIListener);
        } catch(Throwable e) {
            e.printStackTrace();
        }

        List<ActivityHelper> listeners = getActivityListeners();
        boolean onLiteral = true;
        // The first helper that returns true consumes the result, which skips the later helpers
        // and fragment routing.
        for (ActivityHelper activityListener : listeners) {
            if (activityListener.onActivityResult(requestCode, resultCode, data)) {
                onLiteral = false;
                break;
            }
        }
        if (!onLiteral){
            return;
        }

        int[] indexArray = null;
        if (data != null) {
            indexArray = data.getIntArrayExtra(BaseFragment.KEY_INDEX_ARRAY);
        }
        // Fragment routing happens only when the upper 16 bits of the code are non-zero and the
        // result carries an index path; otherwise super dispatches as usual.
        if (isFragmentOnResult(requestCode) && !ArrayUtil.isEmpty(indexArray)) {
            // 根据数组中的坐标，一级一级找最后的Fragment，然后，进行callback的调用
            Fragment fragment = getFragment(getSupportFragmentManager(), indexArray[0]);
            if (fragment != null) {
                if (indexArray.length == 1) {
                    // Masking restores the code the fragment passed; for example, 0x00020007
                    // becomes 7.
                    fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
                } else {
                    // Each later index selects a child in the previous fragment's child manager;
                    // for example, [2,0,1] picks the third top-level fragment, its first child,
                    // then that child's second child. Any miss drops the result silently.
                    boolean findTargetFragment = true;
                    for (int i = 1, length = indexArray.length; i < length; i++) {
                        fragment = getFragment(fragment.getChildFragmentManager(), indexArray[i]);
                        if (fragment == null) {
                            findTargetFragment = false;
                            break;
                        }
                    }
                    if (findTargetFragment) {
                        fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Put this into the intent passed to setResult so the caller can route the result back to the
     * originating fragment; nothing is added when this activity was not started with a path.
     */
    protected void saveFragmentIndexToIntent(Intent intent) {
        if(mIndexArray!= null) {
            intent.putExtra(BaseFragment.KEY_INDEX_ARRAY, mIndexArray);
        }
    }

    // 根据坐标得到Fragment
    private Fragment getFragment(FragmentManager fragmentManager, int index) {
        // Returns null when the list is null or the index is out of range, including the -1 that
        // indexOf yields for a missing fragment.
        if (fragmentManager.getFragments() == null){
            return null;
        }
        if (index >= 0 && index < fragmentManager.getFragments().size()) {
            return fragmentManager.getFragments().get(index);
        }
        return null;
    }

    private boolean isFragmentOnResult(int requestCode) {
        // For example, 0x00010005 >> 16 is 1, so it is a fragment request, while 5 >> 16 is 0.
        return requestCode >> 16 != 0;
    }

    /***********************************************************************/

    List<ActivityHelper> activityListeners;

    /**
     * Built once on first use; list order sets priority, so the file chooser helper is asked
     * before the download toast helper.
     */
    private List<ActivityHelper> getActivityListeners() {
        if (activityListeners != null) {
            return activityListeners;
        } else {
            activityListeners = new ArrayList<>();
            activityListeners.add(new FileChooserHelper(this));
            activityListeners.add(new DownloadToastHelper(this));
            return activityListeners;
        }
    }

    public void handleOpenFileChooserEvent(ValueCallback<Uri> uploadmsg, String param) {
        List<ActivityHelper> listeners = getActivityListeners();
        for (ActivityHelper activityListener : listeners) {
            // Stops at the first helper that accepts the request; if none accepts, nothing
            // happens.
            if (activityListener.onShowFileChooser(uploadmsg, param)) {
                return;
            }
        }
    }

    /**
     * Starts the entry screen, then finishes this activity with the default exit animation.
     */
    public void backToEntryActivity() {
        Intent intent = new Intent(this, EntryActivity.class);
        startActivity(intent);
        finishWithDefaultAnim();
    }
}
