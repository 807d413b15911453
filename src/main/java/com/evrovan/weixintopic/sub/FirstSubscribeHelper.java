/*
 * Shows a one-time popup the first time a subscription succeeds, using a stored boolean flag so it
 * appears only once. The first call shows the dialog and clears the flag, and every later call
 * returns false without showing anything.
 */
package com.evrovan.weixintopic.sub;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.evrovan.app.SogouPreferences;
import com.evrovan.ttnews.R;

public class FirstSubscribeHelper {
    /**
     * 如果是第一次订阅成功则显示弹窗
     * @param context
     * @return 是否消耗了首次订阅提示
     */
    public static boolean consumeFirstSubscribeTip(Context context) {
        // The flag defaults to true when nothing is stored, so a fresh install counts as a first
        // subscription.
        boolean isFirstSubscribe = SogouPreferences.getInstance().getBoolean("weixin_first_sub", true);
        if (isFirstSubscribe) {
            showSubSuccessDialog(context);
            // The flag is cleared right after the dialog is shown, so the popup appears once even
            // if this runs again before it is dismissed.
            SogouPreferences.getInstance().setBoolean("weixin_first_sub", false);
            return true;
        }
        return false;
    }

    private static void showSubSuccessDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_sub_succ_dialog);
        // Touches outside the dialog do not close it; its only explicit close path is the button.
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.weixin_subsucc_btn_iknow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
