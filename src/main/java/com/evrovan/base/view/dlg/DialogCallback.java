package com.evrovan.base.view.dlg;

/**
 * Button callbacks of the app's dialogs; override the ones wanted. The positive button calls
 * onPositiveButtonClick, which runs on to onPositiveClick and then onConfirm; the negative button
 * calls onNegativeClick, which runs on to onCancel.
 */
public class DialogCallback {

    public void onPositiveButtonClick() {
        onPositiveClick();
    }

    public void onPositiveClick() {
        onConfirm();
    }

    public void onConfirm() {
    }

    public void onNegativeClick() {
        onCancel();
    }

    public void onCancel() {
    }
}
