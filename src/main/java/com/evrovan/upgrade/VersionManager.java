/*
 * Checks a remote update service for a newer app build, decides whether to prompt, download
 * silently or force an upgrade, and tracks the APK download until it can be installed. The check
 * methods get a location, build a query URL, fetch and parse an XML version list on an executor
 * thread, and keep the first entry in the shared versionBean field. Later steps read that field:
 * the decision logic, the dialogs posted to the main thread, and the two broadcast receivers.
 * Those receivers follow download progress and react to network changes, so registerReceivers must
 * run before any download they are meant to track. Preferences hold the state that must outlast
 * the process: cancel counts, the last cancel day, the prepare time and the APK name and MD5.
 */
package com.evrovan.upgrade;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrovan.app.DefenseDialog;
import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.base.BaseActivity;
import com.evrovan.download.DownloadManager;
import com.evrovan.download.DownloadStatus;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.ExecutorTask;
import com.evrovan.log.FileOpener;
import com.evrovan.log.HttpUtil;
import com.evrovan.log.LocationHelper;
import com.evrovan.log.Logger;
import com.evrovan.log.StorageDirs;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.taltevel.common.util.AppLauncher;
import com.taltevel.common.util.FileUtils2;
import com.taltevel.common.util.NetworkUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 升级版本的管理
 */
public class VersionManager {
    /**
     * Created when the force-upgrade dialog is shown; DownloadReceiver later pushes progress into
     * it and dismisses it, and NetworkChangeReceiver checks whether it is showing before warning
     * about lost network.
     */
    ForceUpgradeDownloadLoadingDialog loadingDialog;

    //广播接收器
    private DownloadReceiver downloadReceiver;
    /**
     * Both receiver fields are null until registerReceivers runs and become null again after
     * unregisterReceivers; isReceiversRegistered treats the pair as registered only when both are
     * set.
     */
    private NetworkChangeReceiver networkReceiver;
    /**
     * Written by the check methods on executor threads and read by the receivers and by dialogs on
     * the main thread; isNewVersionAvailable sets it back to null when the fetched build is not
     * newer.
     */
    private UpgradeVersionBean versionBean;
    /**
     * Id of the last download whose broadcast matched versionBean; it stays 0 until such a
     * broadcast arrives, and NetworkChangeReceiver pauses and resumes by this id.
     */
    private long downloadId;
    /**
     * True while the current download is the hidden ".temp" one, so a switch to mobile data pauses
     * it; startApkDownload sets it back to false so a user-started download keeps running on
     * mobile.
     */
    private boolean isTempDownload = false;
    /**
     * Posts callbacks and dialog work from executor threads onto the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    //    是否有更新结果
    public boolean hasUpdateResponse = false;
    //    是否后台准备过升级
    public boolean isPrepareStarted = false;


    /**
     * The JVM creates INSTANCE once, during initialization of this holder class, which first
     * happens on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final VersionManager INSTANCE = new VersionManager();
    }

    private VersionManager() {
    }

    public static VersionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Receives true only when the fetched build's version code is above the running one;
     * checkForUpdate delivers it on the main thread.
     */
    public interface UpdateResultCallback {
        void onResult(boolean hasNewVersion);
    }

    /**
     * checkUpdateWithCallback reports 1 for a newer version, 2 when a response came back without
     * one, and 3 when no response or no location was obtained.
     */
    public interface UpdateStateCallback {
        void onStateChanged(int state);
    }

    @UiThread
    private boolean isReceiversRegistered() {
        return downloadReceiver != null && networkReceiver != null;
    }

    /**
     * A second call while both receivers exist does nothing, so each receiver is registered at
     * most once per pair of register and unregister calls.
     */
    @UiThread
    public void registerReceivers(Context context) {
        if (isReceiversRegistered()) {
            return;
        }
        downloadReceiver = new DownloadReceiver();
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("android.intent.action.DOWNLOADING_BROADCAST");
        downloadFilter.addAction("android.intent.action.DOWNLOADED_BROADCAST");
        context.registerReceiver(downloadReceiver, downloadFilter);
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(networkReceiver, networkFilter);
    }

    /**
     * Each receiver is unregistered and cleared on its own; any Throwable is printed and
     * swallowed, so calling this twice or before registering does not throw.
     */
    @UiThread
    public void unregisterReceivers(Context context) {
        try {
            if (downloadReceiver != null) {
                context.unregisterReceiver(downloadReceiver);
                downloadReceiver = null;
            }
            if (networkReceiver != null) {
                context.unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public String getUpdateUrl(LocationHelper.LocationInfo info) {
        return buildUpdateUrl(info, true);
    }

    public String getUpdateUrlWithoutDay(LocationHelper.LocationInfo info) {
        return buildUpdateUrl(info, false);
    }

    /**
     * Builds the update query from the network type name, version name, channel and a day count.
     * When useDay is true, the day count comes from getDaysSincePrepare; otherwise it is
     * Integer.MAX_VALUE. Any exception while building the string yields an empty string.
     */
    public String buildUpdateUrl(LocationHelper.LocationInfo info, boolean useDay) {
        try {
            String netWorkStr = NetworkUtil.getNetworkTypeName(SogouApplication.getInstance());

            // Even with useDay true this becomes Integer.MAX_VALUE unless isPrepareStarted was set
            // by a delayed-upgrade check in this process.
            int daysToUpdate = useDay ? getDaysSincePrepare() : Integer.MAX_VALUE;


            String updateUrl = "https://updates.example/update_platform/update.php?appname=ttnews&v=" +
                    SogouApplication.VERSION_NAME + "&net_type=" + netWorkStr +
                    "&channelId=" + DeviceIds.getChannel(SogouApplication.getInstance()) + "&day=" + daysToUpdate;

            // The location parameter is only appended when a location was obtained.
            if (info != null) {
                updateUrl += "&location=" + info.getLongitudeLatitude();
            }

            return updateUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Queues a hidden background download: the ".temp" suffix keeps it from looking like a
     * finished APK, with no notification, no auto-open and no list entry. DownloadReceiver renames
     * the file to ".apk" once it completes.
     */
    private void startTempDownload(Context context, UpgradeVersionBean versionBean) {
        isTempDownload = true;
        if (versionBean != null) {
            DownloadManager.DownloadInfo taskInfo = new DownloadManager.DownloadInfo();
            taskInfo.url = versionBean.getUpdateUrl();
            taskInfo.fileName = versionBean.getFileName();
            taskInfo.fileSuffix = ".temp";
            taskInfo.autoOpen = false;
            taskInfo.sendBroadcast = true;
            taskInfo.showNotification = false;
            taskInfo.replaceExisting = false;
            taskInfo.showInList = false;
            DownloadManager.getInstance(context).addDownload(taskInfo);
        }
    }

    /**
     * Queues a visible download straight to the ".apk" name with a notification, set to open
     * automatically when done, and clears isTempDownload so network changes do not pause it on
     * mobile data.
     */
    public void startApkDownload(Context context, UpgradeVersionBean versionBean) {
        isTempDownload = false;
        if (versionBean != null) {
            DownloadManager.DownloadInfo taskInfo = new DownloadManager.DownloadInfo();
            taskInfo.url = versionBean.getUpdateUrl();
            taskInfo.fileName = versionBean.getFileName();
            taskInfo.fileSuffix = ".apk";
            taskInfo.autoOpen = true;
            taskInfo.sendBroadcast = true;
            taskInfo.showNotification = true;
            taskInfo.replaceExisting = false;
            DownloadManager.getInstance(context).addDownload(taskInfo);
        }
    }

    /**
     * Only acts when the download manager reports an active download for this URL with an id above
     * 0 and the ".temp" file exists. The download is paused before it is removed, then the partial
     * file is deleted.
     */
    public void cancelTempDownload(Context context, UpgradeVersionBean versionBean) {
        long downloadId = DownloadManager.getInstance(context).checkInDownloadingByUrl(versionBean.getUpdateUrl());
        if (downloadId > 0) {
            String tempFilePath = StorageDirs.getDownloadDir() + versionBean.getFileName() + ".temp";
            File tempFile = new File(tempFilePath);
            if (tempFile.exists()) {
                DownloadManager.getInstance(context).pauseDownloadById(downloadId);
                DownloadManager.getInstance(context).removeDownloadById(downloadId);
                tempFile.delete();
            }
        }
    }

    /**
     * Opens the system installer on the "<fileName>.apk" file in the download directory through a
     * content Uri, granting read permission to the installer; a null bean does nothing.
     */
    public void installApk(Activity activity, UpgradeVersionBean versionBean) {
        if (versionBean != null) {
            String apkPath = StorageDirs.getDownloadDir() + versionBean.getFileName() + ".apk";
            Uri uri = AppLauncher.getUriForFile(activity, new java.io.File(apkPath));
            Intent installIntent = new Intent();
            installIntent.setAction(Intent.ACTION_VIEW);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(installIntent);
        }
    }

    /**
     * Foreground check. It uses the URL without a day count and always posts the result to the
     * main thread. When location fails or the network is unavailable, the callback is never
     * called.
     */
    public void checkForUpdate(final UpdateResultCallback callback) {
        LocationHelper.getLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onSuccess(final LocationHelper.LocationInfo info) {
                final String url = getUpdateUrlWithoutDay(info);
                Logger.logDebug(VersionManager.class.getSimpleName(), "url = " + url);
                // The network test happens inside the location callback, after the URL has been
                // built.
                if (NetworkUtil.isNetworkAvailable(SogouApplication.getInstance())) {
                    new ExecutorTask(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the shared bean even when the fetch fails, in which case it
                            // becomes null and isNewVersionAvailable reports false.
                            versionBean = fetchUpdateInfo(url);
                            if (isNewVersionAvailable()) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(true);
                                    }
                                });
                            } else {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(false);
                                    }
                                });
                            }
                        }
                    }).execute();
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Silent check that sends the day count since the first prepare. When the build is not newer,
     * it clears a stale downloaded flag. For delayed upgrades it only records the prepare time on
     * first sight. Otherwise it hands over to handleUpgrade, which may download or show a dialog.
     */
    public void checkUpdateInBackground(final Context context) {
        LocationHelper.getLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onSuccess(final LocationHelper.LocationInfo info) {
                final String url = getUpdateUrl(info);
                if (NetworkUtil.isNetworkAvailable(context)) {
                    new ExecutorTask(new Runnable() {
                        @Override
                        public void run() {
                            versionBean = fetchUpdateInfo(url);
                            // isNewVersionAvailable nulls versionBean when the build is not newer,
                            // so the second call in the else-if also returns false in that case;
                            // it only returns true again when the first call did.
                            if (!isNewVersionAvailable() && isApkDownloaded()) {
                                setApkDownloaded(false);
                            } else if (isNewVersionAvailable()) {
                                //延时升级：首次检测到新版本时只记录准备时间
                                if (versionBean.isTimeDelayUpgrade() && getFirstPrepareTime() == 0) {
                                    isPrepareStarted = true;
                                    setFirstPrepareTime(System.currentTimeMillis());
                                } else {
                                    // Reaching here with a delayed upgrade means a prepare time
                                    // was already stored, so the delay is over and the flag is
                                    // cleared before upgrading.
                                    if (versionBean.isTimeDelayUpgrade()) {
                                        isPrepareStarted = false;
                                    }
                                    handleUpgrade(context, versionBean);
                                }
                            }
                        }
                    }).execute();
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Interactive check, also without the day count. The callback runs on the executor thread, not
     * the main thread, and the install or tip dialog is chosen by whether a verified APK is
     * already on disk. With no network only a toast appears and the callback is not called.
     */
    public void checkUpdateWithCallback(final Context context, final UpdateStateCallback callback) {
        LocationHelper.getLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onSuccess(final LocationHelper.LocationInfo info) {
                final String url = getUpdateUrlWithoutDay(info);
                if (NetworkUtil.isNetworkAvailable(context)) {
                    new ExecutorTask(new Runnable() {
                        @Override
                        public void run() {
                            versionBean = fetchUpdateInfo(url);
                            if (isNewVersionAvailable()) {
                                // State 1 is reported before the dialog is posted, so the dialog
                                // appears after the callback returns.
                                callback.onStateChanged(1);
                                if (isDownloadedApkReady(context, versionBean)) {
                                    showInstallDialog(context);
                                } else {
                                    showUpgradeTipDialog(context);
                                }
                            } else {
                                // hasUpdateResponse was set by fetchUpdateInfo just above: false
                                // means no response body arrived (state 3), true means a body
                                // arrived but held no newer build (state 2).
                                if (!hasUpdateResponse) {
                                    callback.onStateChanged(3);
                                } else {
                                    callback.onStateChanged(2);
                                }
                            }
                        }
                    }).execute();
                } else {
                    Toast.makeText(context, context.getString(R.string.no_network_alert), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure() {
                callback.onStateChanged(3);
            }
        });
    }

    /**
     * All four conditions are joined by short-circuit AND, so shouldUpgrade, which writes
     * preferences, only runs when the bean is non-null, the auto-update preference is on and the
     * bean allows automatic upgrade prompts.
     */
    public boolean shouldShowUpgrade(UpgradeVersionBean versionBean) {
        boolean isAutoUpdateOn = SogouPreferences.getInstance().isAutoUpdate();
        boolean isNotForceUpdate = versionBean != null
                && isAutoUpdateOn
                && versionBean.isAutoUpgrade()
                && VersionManager.getInstance().shouldUpgrade();
        return isNotForceUpdate;
    }

    /**
     * Has side effects beyond the check: when newer, it stores the APK name and MD5 for later
     * install checks; otherwise it clears versionBean. A NullPointerException during the check
     * counts as no new version.
     */
    public boolean isNewVersionAvailable() {
        boolean isNewVersionAvailable = false;
        try {
            // The comparison is strictly greater, so a server build equal to the running
            // VERSION_CODE is not offered.
            if (versionBean != null && versionBean.getVersionCode() > SogouApplication.VERSION_CODE) {
                saveUpgradeApkInfo();
                isNewVersionAvailable = true;
            } else {
                setVersionBean((UpgradeVersionBean) null);
            }
        } catch (NullPointerException e) {
            isNewVersionAvailable = false;
        }
        return isNewVersionAvailable;
    }

    /**
     * installDownloadedApk and matchesUpgradeApkName read these two keys back, so they only
     * reflect the last newer build seen.
     */
    private void saveUpgradeApkInfo() {
        SogouPreferences.getInstance().setString("upgrade_apk_name", versionBean.getFileName() + ".apk");
        SogouPreferences.getInstance().setString("upgrade_apk_md5", versionBean.getApkMd5());
    }

    /**
     * Flag set by DownloadReceiver when a matched download finishes and cleared by
     * checkUpdateInBackground when no newer build remains; the key name is used exactly as
     * written.
     */
    public boolean isApkDownloaded() {
        return SogouPreferences.getInstance().getBoolean("isDownlaodUpdateApk", false);
    }

    public void setApkDownloaded(boolean apkDownloaded) {
        SogouPreferences.getInstance().setBoolean("isDownlaodUpdateApk", apkDownloaded);
    }

    /**
     * 解析url
     *
     * @param url
     */
    public UpgradeVersionBean fetchUpdateInfo(String url) {
        // Returns null both when nothing was fetched and when the XML held no version element.
        // Only a null body leaves hasUpdateResponse false.
        UpgradeVersionBean versionBean = null;
        InputStream inputStream = null;
        try {
            String response = HttpUtil.fetch(url);
            inputStream = toInputStream(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // inputStream is only null when HttpUtil.fetch threw or returned null, because
        // toInputStream wraps any non-null string.
        if (inputStream == null) {
            hasUpdateResponse = false;
            return versionBean;
        }
        // Set before parsing, so an unparsable or empty body still counts as a response.
        hasUpdateResponse = true;
        //解析xml
        List<UpgradeVersionBean> upgradeBeans = parseVersionList(inputStream);
        // Only the first version element is used; any further ones are parsed and dropped.
        if (upgradeBeans != null && upgradeBeans.size() >= 1) {
            versionBean = upgradeBeans.get(0);
        }
        return versionBean;
    }

    /**
     * Force upgrades always go to the force dialog. Otherwise, on Wi-Fi with background download
     * allowed and no APK or temp file on disk, a silent temp download starts. Failing that, when
     * shouldShowUpgrade allows it, the install dialog is shown for a downloaded APK that passes
     * the MD5 check, and the tip dialog in every other case.
     */
    public void handleUpgrade(Context context, UpgradeVersionBean upgradeVersionBean) {
        if (upgradeVersionBean.isForceUpgrade()) {
            showForceUpgradeDialog(context);
        } else {
            String apkPath = StorageDirs.getDownloadDir() + upgradeVersionBean.getFileName() + ".apk";
            String tempPath = StorageDirs.getDownloadDir() + upgradeVersionBean.getFileName() + ".temp";
            boolean isApkExisted = FileUtils2.exists(apkPath);
            boolean isTempExisted = FileUtils2.exists(tempPath);
            // The temp-file test keeps a second background download from starting while one is
            // already partly on disk.
            if (shouldDownloadNow(context, upgradeVersionBean, isApkExisted, isTempExisted)) {
                startTempDownload(context, upgradeVersionBean);
            } else if (shouldShowUpgrade(upgradeVersionBean)) {
                if (isApkExisted) {
                    // checkInDownloadedByUrl returns -1 when the download manager has no finished
                    // record for the URL, so a file left on disk without a record gets the tip
                    // dialog.
                    boolean inDownloadedByUrl = DownloadManager.getInstance(context).checkInDownloadedByUrl(upgradeVersionBean.getUpdateUrl()) != -1;
                    if (inDownloadedByUrl && ApkFileChecker.checkApkMd5WithNotify(context, upgradeVersionBean.getApkMd5(), upgradeVersionBean.getFileName(), false)) {
                        showInstallDialog(context);
                    } else {
                        showUpgradeTipDialog(context);
                    }
                } else {
                    showUpgradeTipDialog(context);
                }
            }
        }
    }

    /**
     * Static entry that returns false for null or empty paths without touching the singleton's
     * preferences.
     */
    public static boolean isUpgradeApkPath(String apkPath) {
        return TextUtils.isEmpty(apkPath) ? false : getInstance().matchesUpgradeApkName(apkPath);
    }

    /**
     * Compares only the file name part of the path, ignoring case, with the stored upgrade APK
     * name. For example "/sdcard/dl/News.APK" matches a stored "news.apk".
     */
    public boolean matchesUpgradeApkName(String apkPath) {
        if (!TextUtils.isEmpty(apkPath)) {
            String apkName = SogouPreferences.getInstance().getString("upgrade_apk_name", "");
            if (!TextUtils.isEmpty(apkName)) {
                try {
                    String checkName = new File(apkPath).getName();
                    return apkName.equalsIgnoreCase(checkName);
                } catch (Throwable ignored) {

                }
            }
        }
        return false;
    }

    /**
     * Opens apkUrl with the default handler only when the stored MD5 matches the stored APK name's
     * file; the stored values come from saveUpgradeApkInfo.
     */
    public static void installDownloadedApk(String apkUrl) {
        String apkName = SogouPreferences.getInstance().getString("upgrade_apk_name", "");
        String apkMd5 = SogouPreferences.getInstance().getString("upgrade_apk_md5", "");

        if (ApkFileChecker.checkApkMd5(SogouApplication.getInstance(), apkMd5, apkName)) {
            FileOpener.openFileWithDefault(SogouApplication.getInstance(), apkUrl);
        }
    }

    /**
     * True when the bean allows background download and the device channel is not listed as
     * excluded; no other condition is checked.
     */
    private boolean needsForceUpgrade(Context context, UpgradeVersionBean upgradeVersionBean) {
        boolean needForceUpgrade =
                upgradeVersionBean.isDownloadBackground()
                        && !isChannelExcluded(context, upgradeVersionBean);
        return needForceUpgrade;
    }

    /**
     * Requires Wi-Fi, background download permission, and neither the finished APK nor a temp file
     * present; any one failing gives false.
     */
    private boolean shouldDownloadNow(Context context, UpgradeVersionBean upgradeVersionBean, boolean hasDownloadedApk, boolean isTempExists) {
        boolean shouldDownload =
                NetworkUtil.isWifiConnected(context)
                        && needsForceUpgrade(context, upgradeVersionBean)
                        && !hasDownloadedApk
                        && !isTempExists;
        return shouldDownload;
    }

    /**
     * The exclusion list is tested with a plain substring match against the device channel. For
     * example, a list of "c1,c2" excludes channel "c1" and also channel "c".
     */
    private boolean isChannelExcluded(Context context, UpgradeVersionBean upgradeVersionBean) {
        boolean isChannelExclude = false;
        String excludeChannels = upgradeVersionBean.getNoDownloadBackgroundChannel();
        if (!"".equals(upgradeVersionBean.getNoDownloadBackgroundChannel())) {
            isChannelExclude = excludeChannels.contains(DeviceIds.getChannel(context));
        }
        return isChannelExclude;
    }

    /**
     * The context must be a BaseActivity. The dialog only shows while that activity is in front,
     * and a BadTokenException from a window that is gone is ignored.
     */
    private void showInstallDialog(final Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final UpgradeInstallDialog dialog = new UpgradeInstallDialog((BaseActivity) context);
                    if (((BaseActivity) context).isActiveInFront()) {
                        dialog.setVersionBean(versionBean);
                        dialog.show();
                    }
                } catch (WindowManager.BadTokenException e) {
                    //not attached to window manager
                }
            }
        });
    }

    /**
     * Builds the loading dialog first and keeps it in the shared field, so download broadcasts can
     * update it. Pressing "upgrade immediately" swaps the force dialog for that progress dialog.
     */
    private void showForceUpgradeDialog(final Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingDialog = new ForceUpgradeDownloadLoadingDialog((BaseActivity) context);
                    final UpgradeForceDialog dialog = new UpgradeForceDialog((BaseActivity) context);
                    if (((BaseActivity) context).isActiveInFront()) {
                        dialog.setVersionBean(versionBean);
                        // The later-listener is installed with no overridden methods.
                        dialog.setUpgradeLaterListener(new UpgradeForceDialog.UpgradeLaterListener() {
                        });
                        dialog.setUpgradeImmediatelyListener(
                                new UpgradeForceDialog.UpgradeImmediatelyListener() {
                                    @Override
                                    public void onUpgradeImmediately(View view) {
                                        dialog.dismissMyDialog();
                                        //弹出下载进度条
                                        loadingDialog.setmNewVersionBean(versionBean);
                                        loadingDialog.show();
                                    }
                                });
                        dialog.show();
                    }
                } catch (WindowManager.BadTokenException e) {
                    //not attached to window manager
                }
            }
        });
    }

    /**
     * Unlike the other two dialog methods, the dialog object is constructed on the calling thread,
     * which may be an executor thread; only the front check and show run on the main thread.
     */
    private void showUpgradeTipDialog(final Context context) {
        final UpgradeContentDialog contentDialog = new UpgradeContentDialog((BaseActivity) context);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (((BaseActivity) context).isActiveInFront()) {
                        contentDialog.setVersionBean(versionBean);
                        contentDialog.show();
                    }
                } catch (WindowManager.BadTokenException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Counts whole days since the stored prepare time plus one. For example, 36 hours after the
     * prepare gives 36/24 = 1, then +1 = 2, and within the first day the result is 1.
     * isPrepareStarted is not persisted, so after a restart this returns Integer.MAX_VALUE until
     * the next delayed check sets it.
     */
    public int getDaysSincePrepare() {
        if (!isPrepareStarted) {
            return Integer.MAX_VALUE;
        }

        return (int) (((System.currentTimeMillis() - getFirstPrepareTime()) / 1000 / 60 / 60 / 24) + 1);
    }

    /**
     * 0 means no prepare time has been stored; checkUpdateInBackground uses that to detect the
     * first sighting of a delayed upgrade.
     */
    public long getFirstPrepareTime() {
        return SogouPreferences.getInstance().getLong("first_prepare_time", 0);
    }

    public void setFirstPrepareTime(long firstPrepareTime) {
        SogouPreferences.getInstance().setLong("first_prepare_time", firstPrepareTime);
    }

    /**
     * 标记当前版本的小红点已经被点击过
     */
    public void markRedPointDismissed() {
        // Stores the current bean's version name under the given key; with no bean, nothing is
        // stored.
        UpgradeVersionBean upgradeVersionBean = getVersionBean();
        if (upgradeVersionBean != null) {
            SogouPreferences.getInstance().setString("last_click_dissmiss_upgrad_red_point_version_name",
                    upgradeVersionBean.getVersionName());
        }
    }

    /**
     * Ignores broadcasts whose download URL differs from the current bean's update URL, so other
     * app downloads are not tracked. It also does nothing while versionBean is null.
     */
    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            DownloadStatus downloadStatus = DownloadStatus.fromIntent(data);
            if (isSameDownload(downloadStatus, versionBean)) {
                // Recorded for every matching broadcast, so NetworkChangeReceiver acts on the
                // latest matching download.
                downloadId = downloadStatus.id;
                String action = data.getAction();
                if (action.equals("android.intent.action.DOWNLOADING_BROADCAST")) {
                    // Progress is only pushed for status 192; other statuses on the downloading
                    // action are ignored.
                    if (downloadStatus.status == 192) {
                        updateDownloadProgress(downloadStatus);
                    }
                } else if (action.equals("android.intent.action.DOWNLOADED_BROADCAST")) {
                    // Only status 200 on the downloaded action finishes the flow. The temp file is
                    // renamed first, then the downloaded flag is set and the loading dialog
                    // closes.
                    if (downloadStatus.status == 200) {
                        renameFinishedDownload(downloadStatus);
                        setApkDownloaded(true);
                        dismissLoadingDialog(context);
                    }
                }
            }
        }
    }

    /**
     * Pauses or resumes the tracked download by connectivity: Wi-Fi resumes it, mobile data pauses
     * a temp download but resumes a user-started one, and no connection pauses it. Nothing happens
     * while versionBean is null.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // This local downloadId is the finished-record lookup; the pause and resume calls
                // use the outer field instead.
                if (versionBean != null) {
                    long downloadId =
                            DownloadManager.getInstance(context).checkInDownloadedByUrl(versionBean.getUpdateUrl());
                    boolean hadInDownloaded = downloadId != -1;
                    // Wi-Fi is checked before mobile, so with both connected the Wi-Fi branch
                    // wins.
                    if (wifi != null && wifi.isConnected()) {
                        if (!hadInDownloaded) {
                            DownloadManager.getInstance(context).resumeDownloadById(VersionManager.this.downloadId);
                        }
                    } else if (mobile != null && mobile.isConnected()) {
                        // isTempDownload reflects whichever of startTempDownload or
                        // startApkDownload ran last.
                        if (isTempDownload) {
                            DownloadManager.getInstance(context).pauseDownloadById(VersionManager.this.downloadId);
                        } else {
                            if (!hadInDownloaded) {
                                DownloadManager.getInstance(context).resumeDownloadById(VersionManager.this.downloadId);
                            }
                        }
                    } else {
                        //无网络，停止下载
                        DownloadManager.getInstance(context).pauseDownloadById(VersionManager.this.downloadId);
                        // The toast only appears while the force-upgrade progress dialog is on
                        // screen.
                        if (loadingDialog != null) {
                            if (loadingDialog.isShowing()) {
                                Toast.makeText(context.getApplicationContext(), context.getString(R.string.no_network_alert),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reuses versionBean if a check already filled it; otherwise it fetches and parses without
     * touching hasUpdateResponse and without comparing version codes. When a bean exists, it then
     * checks signature emptiness off the main thread and shows the DefenseDialog with that bean
     * when the check returns false.
     */
    public void prefetchUpdate(final BaseActivity activity) {
        LocationHelper.getLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onSuccess(final LocationHelper.LocationInfo info) {
                final String url = getUpdateUrl(info);
                if (NetworkUtil.isNetworkAvailable(activity)) {
                    new ExecutorTask(new Runnable() {
                        @Override
                        public void run() {
                            //isNewVersionAvailable后已赋值
                            if (versionBean == null) {
                                // This fetch repeats fetchUpdateInfo's steps inline, returning
                                // early when no body arrived.
                                InputStream inputStream = null;
                                try {
                                    String response = HttpUtil.fetch(url);
                                    inputStream = toInputStream(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (inputStream == null) {
                                    return;
                                }
                                //解析xml
                                List<UpgradeVersionBean> upgradeBeans = parseVersionList(inputStream);
                                if (upgradeBeans != null && upgradeBeans.size() >= 1) {
                                    versionBean = upgradeBeans.get(0);
                                }
                            }
                            //检测版本
                            if (versionBean != null) {
                                // The dialog is built on the main thread because an AsyncTask is
                                // started from here and its onPostExecute shows the dialog there.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DefenseDialog defenseDialog = new DefenseDialog(activity);
                                        new AsyncTask<Void, Void, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                return checkSignatureEmpty(params);
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean isSignatureEmpty) {
                                                handleSignatureResult(isSignatureEmpty);
                                            }

                                            protected Boolean checkSignatureEmpty(Void... params) {
                                                return StorageDirs.isSignatureEmpty();
                                            }

                                            protected void handleSignatureResult(Boolean isSignatureEmpty) {
                                                // The Boolean is unboxed here, so the dialog is
                                                // shown only when isSignatureEmpty returned false.
                                                if (!isSignatureEmpty) {
                                                    defenseDialog.setUpgradeInfo(versionBean);
                                                    defenseDialog.show();
                                                }
                                            }
                                        }.execute();
                                    }
                                });
                            }
                        }
                    }).execute();
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Encodes the body as UTF-8 bytes, matching the "UTF-8" input encoding that parseVersionList
     * gives the parser; a null body gives null.
     */
    public InputStream toInputStream(String body) throws Exception {
        return body == null ? null : new ByteArrayInputStream(body.getBytes("utf-8"));
    }

    /**
     * Streams the XML with a pull parser. Each "version" element becomes one bean, and the tag
     * that opened most recently decides which setter receives the next text event. The list is
     * only created when the first "version" start tag is seen, so input without one returns null.
     */
    public static List<UpgradeVersionBean> parseVersionList(InputStream is) {
        if (is == null) {
            return null;
        }

        XmlPullParserFactory pullParserFactory;
        List<UpgradeVersionBean> versionBeanList = null;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            UpgradeVersionBean bean = null;

            // Holds the field tag awaiting its text; each branch below resets it to null after
            // use, so whitespace text between later tags does not overwrite the value.
            String nowTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    // Only start tags create state; unknown tag names leave nowTag unchanged.
                    case XmlPullParser.START_TAG:
                        if ("version".equals(name)) {
                            if (versionBeanList == null) {
                                versionBeanList = new ArrayList<>();
                            }
                            bean = new UpgradeVersionBean();
                        } else if ("versioncode".equals(name)) {
                            nowTag = "versioncode";
                        } else if ("content".equals(name)) {
                            nowTag = "content";
                        } else if ("updateurl".equals(name)) {
                            nowTag = "updateurl";
                        } else if ("control".equals(name)) {
                            nowTag = "control";
                        } else if ("appversion".equals(name)) {
                            nowTag = "appversion";
                        } else if ("updatetime".equals(name)) {
                            nowTag = "updatetime";
                        } else if ("filesize".equals(name)) {
                            nowTag = "filesize";
                        } else if ("isforceupgrade".equals(name)) {
                            nowTag = "isforceupgrade";
                        } else if ("apk_file_md5".equals(name)) {
                            nowTag = "apk_file_md5";
                        } else if ("is_auto_upgrade".equals(name)) {//是否允许自动弹窗升级
                            nowTag = "is_auto_upgrade";
                        } else if ("is_time_delay_upgrade".equals(name)) {
                            nowTag = "is_time_delay_upgrade";
                        } else if ("is_download_background".equals(name)) {
                            nowTag = "is_download_background";
                        } else if ("is_no_download_background_channel".equals(name)) {
                            nowTag = "is_no_download_background_channel";
                        }
                        break;
                    // A bean joins the list only at its closing "version" tag, so a bean cut short
                    // by an error or end of input is dropped.
                    case XmlPullParser.END_TAG:
                        if ("version".equals(name)) {
                            if (versionBeanList != null && bean != null) {
                                versionBeanList.add(bean);
                            }

                            bean = null;
                        }
                        break;
                    // Text outside any "version" element is skipped because bean is null there.
                    case XmlPullParser.TEXT:
                        if (bean == null) {
                            break;
                        }
                        String str = parser.getText();
                        if ("versioncode".equals(nowTag)) {
                            if (str != null) {
                                // A non-numeric version code throws NumberFormatException. The
                                // outer catch prints it and returns the beans completed so far, so
                                // one bad value ends parsing.
                                bean.setVersionCode(Integer.parseInt(str.trim()));
                                nowTag = null;
                            }
                        } else if ("content".equals(nowTag)) {
                            bean.setContent(str);
                            nowTag = null;
                        } else if ("updateurl".equals(nowTag)) {
                            bean.setUpdateUrl(str);
                            nowTag = null;
                        } else if ("control".equals(nowTag)) {
                            bean.setControl(Integer.parseInt(str.trim()));
                            nowTag = null;
                        } else if ("appversion".equals(nowTag)) {
                            bean.setAppVersion(str.trim());
                            nowTag = null;
                        } else if ("updatetime".equals(nowTag)) {
                            bean.setUpdateTime(str.trim());
                            nowTag = null;
                        } else if ("filesize".equals(nowTag)) {
                            bean.setFileSize(str.trim());
                            nowTag = null;
                        } else if ("isforceupgrade".equals(nowTag)) {
                            // Boolean.parseBoolean returns true only for "true" in any letter
                            // case, so "1" or "yes" become false.
                            bean.setForceUpgrade(Boolean.parseBoolean(str.trim()));
                            nowTag = null;
                        } else if ("apk_file_md5".equals(nowTag)) {
                            bean.setApkMd5(str.trim());
                            nowTag = null;
                        } else if ("is_auto_upgrade".equals(nowTag)) {
                            bean.setAutoUpgrade(Boolean.parseBoolean(str.trim()));
                            nowTag = null;
                        } else if ("is_download_background".equals(nowTag)) {//是否可后台下载
                            bean.setDownloadBackground(Boolean.parseBoolean(str.trim()));
                            nowTag = null;
                        } else if ("is_time_delay_upgrade".equals(nowTag)) {//是否可延时升级
                            bean.setTimeDelayUpgrade(Boolean.parseBoolean(str.trim()));
                            nowTag = null;
                        } else if ("is_no_download_background_channel".equals(nowTag)) {
                            bean.setNoDownloadBackgroundChannel(str.trim());
                            nowTag = null;
                        }

                        break;
                }
                // Advances before the loop tests for END_DOCUMENT, so every event is handled
                // exactly once.
                eventType = parser.next();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // May be null (no version element, or a failure before the first one) or a partial list
        // after a parse error.
        return versionBeanList;

    }

    /**
     * Progress is truncated to int and only applied while the loading dialog is visible.
     */
    public void updateDownloadProgress(DownloadStatus downloadStatus) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setProgress((int) downloadStatus.progress);
        }
    }

    /**
     * Dismissal and the app exit only happen when the loading dialog is showing, so a finished
     * silent temp download closes nothing.
     */
    public void dismissLoadingDialog(Context context) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissMyDialog();
            if (context instanceof EntryActivity) {
                ((EntryActivity) context).exitApp();
            }
        }
    }

    /**
     * Skips paths that are null or the literal string "null". Only files ending in ".temp" are
     * renamed to "<fileName>.apk" in the download directory; a file already named ".apk" is left
     * as is.
     */
    public void renameFinishedDownload(DownloadStatus downloadStatus) {
        if (downloadStatus.filePathAndName != null
                && !"null".equals(downloadStatus.filePathAndName)) {
            File file = new File(downloadStatus.filePathAndName);
            if (file.getName().endsWith(".temp")) {
                file.renameTo(
                        new File(StorageDirs.getDownloadDir() + versionBean.getFileName() + ".apk"));
            }
        }
    }

    /**
     * Matches on the update URL alone, and returns false when either the status or the bean is
     * null.
     */
    public boolean isSameDownload(DownloadStatus downloadStatus, UpgradeVersionBean upgradeVersionBean) {
        return downloadStatus != null && upgradeVersionBean != null
                && downloadStatus.downloadUrl.equals(upgradeVersionBean.getUpdateUrl());
    }

    public UpgradeVersionBean getVersionBean() {
        return versionBean;
    }

    public void setVersionBean(UpgradeVersionBean versionBean) {
        this.versionBean = versionBean;
    }

    /**
     * 判断当前是否需要弹出升级提示
     */
    public boolean shouldUpgrade() {
        // A newer version code from the server forces the prompt regardless of past cancels;
        // otherwise the cancel-count and date rules in canShowUpgradeNow decide.
        return isUpgradeBlockedByVersion() ? true : canShowUpgradeNow();
    }

    /**
     * Shows the prompt when a year or month has changed since the last cancel, or, within the same
     * month, once the day gap reaches the threshold from mapCancelNum. For example, with one
     * cancel the threshold is 3, so a cancel on day 10 allows a prompt from day 13. With three or
     * more cancels the threshold is -1, so only a month or year change allows it.
     */
    private boolean canShowUpgradeNow() {
        DateDiff dateDiff = getCancelDateDiff();
        int cancelNum = SogouPreferences.getInstance().getInt("update_cancel_num", 0);
        int requireCancelNum = mapCancelNum(cancelNum);
        // The fields are compared separately, not as a real day count. A cancel on day 28 and
        // today being day 2 of the next month gives monthDiff 1, which is enough on its own.
        boolean needShowAlert =
                dateDiff.yearDiff > 0
                        || dateDiff.monthDiff > 0
                        || (dateDiff.yearDiff == 0
                        && dateDiff.monthDiff == 0
                        && (dateDiff.dayDiff >= requireCancelNum && requireCancelNum != -1));
        return needShowAlert;
    }

    /**
     * Returns true only when a version code was stored before and the current bean's code is
     * higher, and then resets the cancel count to 0. In every case it stores the bean's code, so
     * the next call with the same bean returns false. For example, stored 120 and bean 125 gives
     * true and stores 125. It reads the versionBean field, not a bean passed by the caller.
     */
    private boolean isUpgradeBlockedByVersion() {
        boolean neetShowAlert = false;
        if (SogouPreferences.getInstance().getInt("versionOnline", 0) != 0
                && SogouPreferences.getInstance().getInt("versionOnline", 0) < versionBean.getVersionCode()) {
            neetShowAlert = true;
            SogouPreferences.getInstance().setInt("versionOnline", versionBean.getVersionCode());
            SogouPreferences.getInstance().setInt("update_cancel_num", 0);
        } else {
            neetShowAlert = false;
            SogouPreferences.getInstance().setInt("versionOnline", versionBean.getVersionCode());
        }
        return neetShowAlert;
    }

    /**
     * The date is stored as "year,month,day" text. When no cancel date is stored, today's string
     * is the default, so all three differences are 0 and only a threshold of 0 lets
     * canShowUpgradeNow return true.
     */
    private DateDiff getCancelDateDiff() {
        DateDiff dateDiff = new DateDiff();
        Calendar now = Calendar.getInstance();
        String nowStr = now.get(Calendar.YEAR) + "," + (now.get(Calendar.MONTH) + 1) + ","
                + now.get(Calendar.DATE);
        String oldStr = SogouPreferences.getInstance().getString("last_cancel_update_time", nowStr);
        dateDiff.yearDiff = Integer.parseInt(nowStr.split(",")[0]) - Integer.parseInt(oldStr.split(",")[0]);
        dateDiff.monthDiff = Integer.parseInt(nowStr.split(",")[1]) - Integer.parseInt(oldStr.split(",")[1]);
        dateDiff.dayDiff = Integer.parseInt(nowStr.split(",")[2]) - Integer.parseInt(oldStr.split(",")[2]);
        return dateDiff;
    }

    /**
     * Raw per-field differences, which may be negative; they are not normalized into days.
     */
    class DateDiff {
        int yearDiff;
        int monthDiff;
        int dayDiff;
    }

    /**
     * 根据取消更新的次数，重置 日期间隔差 控制弹窗
     */
    private int mapCancelNum(int cancelNum) {
        // Maps the cancel count to the day gap required before prompting again: 0 cancels give 0,
        // 1 or 2 give 3, and 3 or more, as well as negatives, give -1, which canShowUpgradeNow
        // treats as never on day gap alone.
        int result = 3;
        switch (cancelNum) {
            case 0:
                result = 0;
                break;
            case 1:
                result = 3;
                break;
            case 2:
                result = 3;
                break;
            case 3:
                result = -1;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * Appends ".apk" only when missing. For example, "news_5" becomes the download directory plus
     * "news_5.apk", and "news_5.apk" is used unchanged.
     */
    public String getApkPath(String versionName) {
        return versionName.endsWith(".apk") ?
                StorageDirs.getDownloadDir() + versionName :
                StorageDirs.getDownloadDir() + versionName + ".apk";
    }

    /**
     * 判断下载apk是否ready
     */
    public boolean isDownloadedApkReady(Context context, UpgradeVersionBean versionBean) {
        // Three conditions are tested in order, and each later one only runs when the earlier ones
        // pass: the APK file exists, the download manager has a finished record for the URL, and
        // the file's MD5 matches the bean's.
        boolean hasDownloaded = DownloadManager.getInstance(context).
                checkInDownloadedByUrl(versionBean.getUpdateUrl()) != -1;
        return isApkFileReady(versionBean) && hasDownloaded &&
                ApkFileChecker.checkApkMd5WithNotify(context, versionBean.getApkMd5(), versionBean.getFileName() + ".apk", false);
    }

    /**
     * 判断apkFile是否ready
     */
    public boolean isApkFileReady(UpgradeVersionBean versionBean) {
        // A null bean counts as not ready; otherwise only the existence of "<fileName>.apk" in the
        // download directory is tested.
        return versionBean != null && FileUtils2.exists(StorageDirs.getDownloadDir() + versionBean.getFileName() + ".apk");
    }
}
