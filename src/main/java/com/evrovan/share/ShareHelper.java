/*
 * Shows the share dialog and routes each pick either to copying the link or to a platform share.
 * For a platform, it checks the network and the client, builds ShareParams from
 * ShareConfigLoader's templates and hands them to sharePlatformAsync. That method shortens links
 * and image URLs and prepares a local image on a background thread. Back on the UI thread, it
 * attaches the action listener and calls Platform.share. ShareParams objects are changed in place
 * along this path, and results reach the user as toasts, by default through DefaultShareListener.
 */
package com.evrovan.share;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.evrovan.app.SogouApplication;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.ClickGuard;
import com.evrovan.base.TinyUrlHelper;
import com.evrovan.base.view.dlg.LoadingDialog;
import com.evrovan.sharelib.ShareSDK;
import com.evrovan.sharelib.core.Platform;
import com.evrovan.sharelib.core.PlatformActionListener;
import com.evrovan.sharelib.core.ShareParams;
import com.evrovan.sharelib.core.ShareType;
import com.evrovan.ttnews.R;
import com.taltevel.common.imagecache.ImageLoadParams;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.resource.StreamResource;
import com.taltevel.common.imagecache.target.PassThroughTarget;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.StringUtil;
import com.taltevel.common.util.ToastUtil;

import java.util.HashMap;

/**
 * 分享操作帮助类
 */
public class ShareHelper {

    /**
     * Called with the picked item key before any check runs, so it also fires for clicks that are
     * then rejected.
     */
    public interface ShareSelectListener {
        void onItemSelected(String key);
    }

    /**
     * One shared instance, used whenever a caller supplies no listener of its own.
     */
    private static PlatformActionListener defaultListener = new DefaultShareListener();

    public static void showShareDialog(final BaseActivity activity, @Nullable final WebView webView, final int contentType, final ShareContent content,
                                       final ShareSelectListener selectListener) {
        showShareDialogWithListener(activity, webView, contentType, content, selectListener, defaultListener);
    }

    public static void showShareDialogWithListener(final BaseActivity activity, @Nullable final WebView webView, final int contentType, final ShareContent content,
                                       final ShareSelectListener selectListener, final PlatformActionListener listener) {
        // Nothing is shown unless the activity reports itself active in front.
        if (!activity.isActiveInFront()) {
            return;
        }
        new ShareDialog(activity, true, new ShareDialog.OnShareItemClickListener() {
            @Override
            public void onItemClick(ShareDialog dialog, String type) {

                if (selectListener != null) {
                    selectListener.onItemSelected(type);
                }

                // A rejected fast click leaves the dialog open.
                if (ClickGuard.isFastClick()) {
                    ToastUtil.show(activity, R.string.click_too_frequently);
                    return;
                }

                // Both branches copy content.getLink(). This is the same value that
                // buildShareParams uses as the share URL.
                if (TextUtils.equals("copy_link", type)) { // 复制链接
                    // Video links are shortened in the background before copying, while other
                    // links are copied as they are.
                    if (content.isVideo()) {
                        copyShortLink(activity, content.getLink());
                    } else {
                        copyToClipboard(activity, content.getLink());
                    }
                    // The dialog closes right away, even while a video link is still being
                    // shortened.
                    dialog.dismiss();
                } else if (checkShareAvailable(activity, type)) {
                    // Reached only after checkShareAvailable passed. When that check fails it has
                    // already shown a toast, and the dialog stays open.
                    ShareParams params = ShareConfigLoader.buildShareParams(content, contentType, type, webView);
                    if (params != null) {
                        sharePlatform(activity, ShareSDK.getPlatform(type), params, listener);
                    } else {
                        // A null result means no template matches this content type and item key.
                        ToastUtil.show(SogouApplication.getInstance(), SogouApplication.getInstance().getString(R.string.share_fail));
                    }
                    dialog.dismiss();
                }
            }
        }).show();
    }

    /**
     * Shows a loading dialog on the UI thread and requests a short URL in the background. Then it
     * hides the dialog and copies the result, with url given as the default for an empty result.
     */
    private static void copyShortLink(final BaseActivity activity, final String url) {
        (new AsyncTask<Void, Void, String>() {
            private LoadingDialog loadingDialog = null;

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected String doInBackground(Void... arg0) {
                return shortenUrl();
            }

            @Override
            protected void onPostExecute(String result) {
                finishCopy(result);
            }

            private void showLoading() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity,
                            new Handler(), activity.getString(R.string.opting_plz_wait));
                }
                loadingDialog.showDialog();
            }

            private void hideLoading() {
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }
            }

            protected String shortenUrl() {
                return TinyUrlHelper.getTinyUrl(activity, url, true);
            }

            protected void finishCopy(String shortUrl) {
                hideLoading();
                shortUrl = StringUtil.defaultIfEmpty(shortUrl, url);
                copyToClipboard(activity, shortUrl);
            }
        }).execute();
    }

    /**
     * Follows the same path as a dialog pick, but with no fast-click guard and no dialog. The
     * select listener is told before availability is checked.
     */
    public static void shareWithoutDialog(final BaseActivity activity, @Nullable final WebView webView, final int contentType, final ShareContent content,
                                       final String type, final ShareSelectListener selectListener,
                                       final PlatformActionListener listener) {
        if (selectListener != null) {
            selectListener.onItemSelected(type);
        }

        if (checkShareAvailable(activity, type)) {
            ShareParams params = ShareConfigLoader.buildShareParams(content, contentType, type, webView);
            if (params != null) {
                sharePlatform(activity, ShareSDK.getPlatform(type), params, listener);
            } else {
                ToastUtil.show(SogouApplication.getInstance(), SogouApplication.getInstance().getString(R.string.share_fail));
            }
        }
    }

    /**
     * Shares prebuilt params with the padding flag off.
     */
    public static void showShareDialogForParams(final BaseActivity activity, final ShareParams params) {
        showShareDialogForParamsWithFlag(activity, params, false);
    }

    /**
     * Always shares through defaultListener. The same params object serves every click on this
     * dialog and is changed in place, both here and by sharePlatformAsync.
     */
    public static void showShareDialogForParamsWithFlag(final BaseActivity activity,
                final ShareParams params, final boolean noPading) {
        if (!activity.isActiveInFront()) {
            return;
        }
        new ShareDialog(activity, true, new ShareDialog.OnShareItemClickListener() {
            @Override
            public void onItemClick(ShareDialog dialog, String type) {
                if (ClickGuard.isFastClick()) {
                    ToastUtil.show(activity, R.string.click_too_frequently);
                } else if (TextUtils.equals("copy_link", type)) { // 复制链接
                    copyToClipboard(activity, params.getUrl());
                    dialog.dismiss();
                } else if (checkShareAvailable(activity, type)) {
                    // An empty image URL is replaced with the fixed icon before preparing.
                    if (TextUtils.isEmpty(params.getImageUrl())) {
                        params.setImageUrl("http://res.example/icon_001.png");
                    }
                    sharePlatformAsync(activity, ShareSDK.getPlatform(type), params, defaultListener, noPading);
                    dialog.dismiss();
                }
            }
        }).show();
    }

    /**
     * Returns silently for a null activity or null params. The activity must be a BaseActivity,
     * because showLoading casts it. prepareShare runs on the AsyncTask background thread, and
     * onPrepareResult runs on the UI thread.
     */
    public static void sharePlatformAsync(final Activity activity, final Platform platform,
                                          final ShareParams params, final PlatformActionListener listener, final boolean noPading) {
        if (null == activity) {
            return;
        }

        if (null == params) {
            return;
        }

        (new AsyncTask<Void, Void, Boolean>() {
            private LoadingDialog loadingDialog = null;

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Boolean doInBackground(Void... args) {
                return prepareShare();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onPrepareResult(result);
            }

            private void showLoading() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog((BaseActivity)activity,
                            new Handler(), activity.getString(R.string.opting_plz_wait));
                }
                loadingDialog.showDialog();
            }

            private void hideLoading() {
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }
            }

            // Runs in the background and may make network calls through TinyUrlHelper. The link is
            // shortened unless the share is an Image to weixin, friends or QQ, or needTinyUrl is
            // false. When shortening yields nothing, the original link is kept.
            protected Boolean prepareShare(Void... args) {
                // 除微信、朋友圈、QQ的图片分享外，需要短链接
                if (isNotImageShare(params, platform) && params.isNeedTinyUrl()) {
                    String shortUrl = TinyUrlHelper.getTinyUrl(activity, params.getUrl(), params.isVideo());
                    // 如果短链生成失败，采用原始链接
                    if (TextUtils.isEmpty(shortUrl)) {
                        shortUrl = params.getUrl();
                    }
                    params.setUrl(shortUrl);

                    if (isSinaWeibo(platform)) {
                        // For Weibo the link goes into the text. With noPading, the title plus the
                        // fixed attribution suffix and the link replace the text. Otherwise the
                        // link is appended to the existing text.
                        if (noPading) {
                            params.setText(params.getTitle() + "（分享自@示例应用 ）" + shortUrl);
                        } else {
                            params.setText(params.getText() + shortUrl);
                        }
                    }
                } else {
                    // 新浪微博分享时，将链接附加到文本
                    if (isSinaWeibo(platform)) {
                        if (noPading) {
                            params.setText(params.getTitle() + "（分享自@示例应用 ）" + params.getUrl());
                        } else {
                            params.setText(params.getText() + params.getUrl());
                        }
                    }
                }
                // 其他平台需要将图片地址转为短链
                if (isTextOnlyShare(params, platform)) {
                    // Applies to every platform except weixin, friends and Weibo, and to QQ only
                    // when the share is not Image. Such shares need a short image URL, and failing
                    // to get one returns false, which shows the failure toast.
                    String shortUrl = TinyUrlHelper.getTinyImageUrl(activity, params.getImageUrl());
                    if (TextUtils.isEmpty(shortUrl)) {
                        return false;
                    }
                    params.setImageUrl(shortUrl);
                }

                // A local copy of the image is prepared for QQ Image shares, every friends share,
                // and Emoji shares to weixin or QQ.
                if (needsLocalImage(params, platform)) {
                    prepareLocalImage(params);
                }
                return true;
            }

            // Runs on the UI thread, and the loading dialog is hidden before either outcome is
            // handled.
            protected void onPrepareResult(Boolean result) {
                hideLoading();

                if (!result) {
                    showShareFailure(activity);
                } else {
                    platform.setPlatformActionListener(listener);
                    platform.triggerOnSelected(1);

                    platform.share(activity, params, new Platform.OnPrepareCompletedListener() {
                        @Override
                        public void onPrepareStart() {

                        }

                        @Override
                        public void onPrepareCompleted(Throwable t) {
                            // An error reported while the platform prepares is printed and shown
                            // as a failure toast. A null throwable shows nothing.
                            if (t != null) {
                                t.printStackTrace();
                                showShareFailureHint(activity);
                            }
                        }
                    });
                }
            }
        }).execute();
    }

    /**
     * Shares with the padding flag off.
     */
    public static void sharePlatform(final Activity activity, final Platform platform,
                                          final ShareParams params, final PlatformActionListener listener) {
        sharePlatformAsync(activity, platform, params, listener, false);
    }

    /**
     * These four checks compare getName() with the same display names that
     * ShareConfigLoader.platformNameFor produces, so a platform named otherwise matches none of
     * them.
     */
    private static boolean isSinaWeibo(Platform platform) {
        if (platform.getName().equals("新浪微博")) {
            return true;
        }
        return false;
    }

    private static boolean isQq(Platform platform) {
        if (platform.getName().equals("QQ")) {
            return true;
        }
        return false;
    }

    private static boolean isWeixin(Platform platform) {
        if (platform.getName().equals("微信")) {
            return true;
        }
        return false;
    }

    private static boolean isWeixinFriends(Platform platform) {
        if (platform.getName().equals("朋友圈")) {
            return true;
        }
        return false;
    }

    /**
     * For example, a qzone share gives true, a QQ Image share gives false, and a QQ share of any
     * other type gives true.
     */
    private static boolean isTextOnlyShare(ShareParams params, Platform platform) {
        if (!isWeixin(platform)
                && !isWeixinFriends(platform)
                && !isSinaWeibo(platform)
                && !(params.getShareType().equals(ShareType.Image) && isQq(platform))) {
            return true;
        }
        return false;
    }

    /**
     * False only for an Image share to weixin, friends or QQ, so a Weibo Image share still gets
     * its link shortened.
     */
    private static boolean isNotImageShare(ShareParams params, Platform platform) {
        if (params.getShareType().equals(ShareType.Image)
                && (isWeixin(platform) || isWeixinFriends(platform) || isQq(platform))) {
            return false;
        }
        return true;
    }

    private static boolean needsLocalImage(ShareParams params, Platform platform) {
        return ((params.getShareType() == ShareType.Image) && isQq(platform))
                || isWeixinFriends(platform)
                || ((params.getShareType() == ShareType.Emoji) && (isWeixin(platform) || isQq(platform)));

    }

    /**
     * A cached image gets its cache path at once. Otherwise the image is fetched, and the path is
     * set in the fetch callback after the stream is closed, since only the cached file is used.
     */
    private static void prepareLocalImage(final ShareParams params) {
        String key = ImageLoader.getCachePath(params.getImageUrl());
        if (!ImageLoader.isCached(params.getImageUrl(), true)) {
            ImageLoader.load(params.getImageUrl()).fetch(false, new PassThroughTarget<StreamResource>() {
                @Override
                public void onResourceConverted(@NonNull StreamResource resource, ImageLoadParams loadParams) {
                    try {
                        resource.getStream().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    params.setImageLocalUrl(ImageLoader.getCachePath(params.getImageUrl()));
                }
            }, null);
        } else {
            params.setImageLocalUrl(key);
        }
    }

    /**
     * Used when preparation fails. It points to the network when the network is down and otherwise
     * shows the generic failure text.
     */
    public static void showShareFailure(Context context) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtil.show(context, context.getString(R.string.no_network_alert));
        } else {
            ToastUtil.show(context, context.getString(R.string.share_fail));
        }
    }

    /**
     * Shows the same messages as showShareFailure, for errors reported while Platform.share
     * prepares.
     */
    private static void showShareFailureHint(Context context) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtil.show(context, context.getString(R.string.no_network_alert));
        } else {
            ToastUtil.show(context, context.getString(R.string.share_fail));
        }
    }

    /**
     * Checks the network first, then whether the platform's client is valid. Each failure shows
     * its own toast and returns false, and the missing-client text includes the raw item key.
     */
    private static boolean checkShareAvailable(Activity context, String type) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtil.show(context, context.getString(R.string.no_network_alert));
        } else if (!ShareSDK.getPlatform(type).isClientValid(context)) {
            ToastUtil.show(context, context.getString(R.string.no_install_share_app) + type + "客户端，请安装后重试");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Exceptions from the clipboard service are printed and not rethrown.
     */
    private static void copyToClipboard(Context context, String url) {
        try {
            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) context.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(context, R.string.copy_to_clipboard_succeed, Toast.LENGTH_SHORT).show();
    }

    // 分享监听
    public static class DefaultShareListener implements PlatformActionListener {

        /**
         * Toasts go through the application context, so the listener holds no activity. This
         * selection callback and onCancel do nothing.
         */
        @Override
        public void onSelected(Platform einPlatform, int action) {

        }

        @Override
        public void onException(Platform einPlatform, int action, Throwable th) {
            ToastUtil.show(SogouApplication.getInstance(), SogouApplication.getInstance().getString(R.string.share_fail));
        }

        @Override
        public void onError(Platform einPlatform, int action, int error, String msg) {
            ToastUtil.show(SogouApplication.getInstance(), SogouApplication.getInstance().getString(R.string.share_fail));
        }

        @Override
        public void onComplete(Platform einPlatform, int action, HashMap<String, Object> result) {
            ToastUtil.show(SogouApplication.getInstance(), SogouApplication.getInstance().getString(R.string.share_success));
        }

        @Override
        public void onCancel(Platform einPlatform, int action) {

        }
    }

}
