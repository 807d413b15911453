package com.evrovan.base.view.dlg;

import android.os.Handler;

import com.evrovan.base.BaseActivity;

/**
 * A loading dialog with a fixed message. showDialog and dismissDialog may be called from any
 * thread: they run on the given handler's thread, and skip an activity that is going away.
 */
public class LoadingDialog extends CustomLoadingDialog {

    private final BaseActivity activity;
    private final Handler handler;

    public LoadingDialog(BaseActivity activity, Handler handler, String message) {
        super(activity);
        this.activity = activity;
        this.handler = handler;
        messageView.setText(message);
    }

    public void showDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishOrDestroy()) {
                    show();
                }
            }
        });
    }

    public void dismissDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
    }
}
