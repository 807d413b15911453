/*
 * Builds its window in the constructor, so setMessage may be called before or after show; a touch
 * outside doesn't close it, though back still can.
 */
package com.evrovan.base.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.evrovan.ttnews.R;

/**
 * A spinner with a message ("please wait" until one is set).
 */
public class CustomLoadingDialog extends Dialog {

    protected final TextView messageView;

    public CustomLoadingDialog(Context context) {
        super(context);
        // Before setContentView, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_loading_dialog);
        setCanceledOnTouchOutside(false);
        messageView = (TextView) findViewById(R.id.loading_message);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }
}
