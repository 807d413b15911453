/*
 * Compound view that inflates its own layout holding an image, a title and a progress bar, and
 * switches between a selected or unselected image and a loading spinner. Every constructor ends in
 * initView, so the child views exist whichever construction path is used.
 */
package com.evrovan.ttnews.entry;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.R;

public class HomeButton extends RelativeLayout {

    private ImageView mIvImg;
    private TextView mTxtTitle;
    private ProgressBar mPb;

    public HomeButton(Context context) {
        super(context);
        initView();
    }

    public HomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public HomeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflating with this as the root attaches the layout as children, which is why findViewById
     * is called directly on this view.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_entry_home_button, this);
        mIvImg = (ImageView) findViewById(R.id.iv_homebutton);
        mPb = (ProgressBar) findViewById(R.id.pb_home_button);
        mTxtTitle = (TextView) findViewById(R.id.txt_home);
    }

    public void setSelect(boolean selected) {
        // Selecting also ends any loading state: the image is shown and the progress bar made
        // INVISIBLE, so it keeps its layout space.
        mIvImg.setVisibility(VISIBLE);
        mPb.setVisibility(INVISIBLE);
        mIvImg.setImageResource(selected ? R.drawable.bottom_home_ic02 : R.drawable.bottom_home_ic01);
        mTxtTitle.setSelected(selected);
    }

    /**
     * Only visibility changes here; the image resource set by setSelect stays, so the same
     * selected or unselected image reappears when loading ends.
     */
    public void setLoading(boolean loading) {
        ViewUtils.setVisible(mPb, loading);
        ViewUtils.setVisible(mIvImg, !loading);
    }
}
