/*
 * Handles the result of a subscribe or unsubscribe request started from a web page. It reports the
 * outcome to a JavaScript callback and then tells the user natively. A successful subscribe shows
 * the one-time first-subscription dialog if it has not been shown yet, and otherwise a toast.
 */
package com.evrovan.weixintopic.sub;

import android.webkit.WebView;

import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeResultHandler implements SubscribeRepository.ResultCallback {

    /**
     * True for a subscribe request and false for an unsubscribe; it selects which messages are
     * shown.
     */
    final boolean subscribing;
    /**
     * Name of the JavaScript function that receives the result.
     */
    final String jsCallback;
    private BaseActivity activity;
    private WebView webView;

    public SubscribeResultHandler(BaseActivity activity, WebView webView, boolean subscribing, String callback) {
        this.subscribing = subscribing;
        this.jsCallback = callback;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onResult(boolean isSuccess, boolean isTooMuch) {
        // Results that arrive after the activity is finishing or destroyed are ignored, including
        // the JavaScript callback.
        if (activity.isFinishOrDestroy())
            return;

        // The page is told the result before any native message is shown.
        callJsCallback(isSuccess);
        if (subscribing && isSuccess) {  // 订阅成功才有可能显示对话框
            // Returns true only the first time, and then the dialog takes the place of the success
            // toast.
            boolean showDialog = FirstSubscribeHelper.consumeFirstSubscribeTip(activity);
            if (!showDialog) {  // 如果没显示对话框
                showResultToast(isSuccess, isTooMuch);
            }
        } else {                         // 失败和取消订阅直接显示情况
            showResultToast(isSuccess, isTooMuch);
        }
    }

    private void showResultToast(boolean isSuccess, boolean isTooMuch) {
        if (isSuccess) {
            ToastUtil.show(activity, subscribing ? R.string.weixin_sub_success_tip : R.string.weixin_unsub_success_tip);
        } else {
            // A failed subscribe with isTooMuch set uses the too-many tip; isTooMuch has no effect
            // on unsubscribe messages.
            ToastUtil.show(activity, subscribing ? (isTooMuch ? R.string.weixin_sub_toomuch_fail_tip : R.string.weixin_sub_fail_tip) : R.string.weixin_unsub_fail_tip);
        }
    }

    /**
     * 调用JS和js回调
     * @param isSuccess
     */
    private void callJsCallback(boolean isSuccess) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", isSuccess ? 1 : 0);
            // For example, a callback name of onSub and a success result build
            // javascript:onSub({"result":1}).
            String url = "javascript:" + jsCallback + "(" + json.toString() + ")";
            webView.loadUrl(url);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }
}
