package com.evrovan.share;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evrovan.ttnews.R;

/**
 * The share sheet at the bottom of the screen: the platforms (微信, 朋友圈, QQ, QQ空间, 新浪微博) and
 * copy_link. A tap hands the item's type to the listener, which dismisses the sheet when it is
 * done; 取消 just closes it.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    public interface OnShareItemClickListener {
        void onItemClick(ShareDialog dialog, String type);
    }

    private final OnShareItemClickListener listener;

    public ShareDialog(Context context, boolean canceledOnTouchOutside, OnShareItemClickListener listener) {
        super(context, R.style.dialog);
        this.listener = listener;
        setContentView(R.layout.dialog_share);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        ViewGroup rows = (ViewGroup) findViewById(R.id.share_items);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                row.getChildAt(j).setOnClickListener(this);
            }
        }
        findViewById(R.id.share_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == null) {
            dismiss();
        } else {
            listener.onItemClick(this, (String) v.getTag());
        }
    }
}
