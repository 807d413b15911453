/*
 * Builds a simple confirm dialog: factories and setters only store the title, message, button
 * labels and callback in fields, and onCreate, run when show() first creates the dialog, copies
 * them into the custom layout and wires the buttons. The static helpers return or show nothing
 * when the context is null or a finishing activity.
 */
package com.evrovan.base.view.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.ttnews.R;

/**
 * Title, message and two buttons; either button closes the dialog before its callback runs.
 * Everything is set before show(): the views are built when the dialog is first shown.
 */
public class CustomAlertDialog extends Dialog {

    private CharSequence title;
    private CharSequence message;
    /**
     * Labels default to OK and Cancel when setBtnResId is never called.
     */
    private int positiveRes = R.string.ok;
    private int negativeRes = R.string.cancel;
    private DialogCallback callback;

    public CustomAlertDialog(Context context) {
        super(context);
    }

    /** Null when the context is gone or finishing. */
    public static CustomAlertDialog genDialogWithoutTitle(Context context, String message,
                                                          int positiveRes, int negativeRes, DialogCallback callback) {
        // Declines a null context or a finishing activity; showDialogWithoutTitle then shows
        // nothing.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return null;
        }
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.message = message;
        dialog.setBtnResId(positiveRes, negativeRes);
        dialog.setDialogCallback(callback);
        return dialog;
    }

    public static void showDialogWithoutTitle(Context context, String message, DialogCallback callback) {
        showDialogWithoutTitle(context, message, R.string.ok, R.string.cancel, callback);
    }

    public static void showDialogWithoutTitle(Context context, String message,
                                              int positiveRes, int negativeRes, DialogCallback callback) {
        CustomAlertDialog dialog = genDialogWithoutTitle(context, message, positiveRes, negativeRes, callback);
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only stored, without calling Dialog.setTitle: the window has no title feature, and the
        // text goes to the layout's title view.
        this.title = title;
    }

    public void setMessage(int resId) {
        // Resolved now from the dialog's context, keeping any styling the resource carries.
        message = getContext().getText(resId);
    }

    public void setBtnResId(int positiveRes, int negativeRes) {
        this.positiveRes = positiveRes;
        this.negativeRes = negativeRes;
    }

    public void setDialogCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which installs the window decor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_alert_dialog);
        TextView titleView = (TextView) findViewById(R.id.alert_title);
        titleView.setText(title);
        // A title never set leaves the view gone rather than empty.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.alert_message)).setText(message);
        Button positive = (Button) findViewById(R.id.alert_positive);
        positive.setText(positiveRes);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first lets the callback open another dialog or finish the activity
                // without this one still showing.
                dismiss();
                if (callback != null) {
                    // Runs onPositiveClick and then onConfirm unless the callback overrides this.
                    callback.onPositiveButtonClick();
                }
            }
        });
        Button negative = (Button) findViewById(R.id.alert_negative);
        negative.setText(negativeRes);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null) {
                    // Runs on to onCancel unless overridden; a back press closes the dialog
                    // without reaching it.
                    callback.onNegativeClick();
                }
            }
        });
    }
}
