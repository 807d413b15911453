/*
 * A title bar with a logo and a search area inflated from a layout. Clicks on the search area go
 * to the registered OnBtnClickListener, and setRatio slides the logo horizontally in proportion to
 * a ratio.
 */
package com.evrovan.ttnews.entry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.evrovan.ttnews.R;

public class WeixinTitlebar extends RelativeLayout{

    private OnBtnClickListener mOnBtnClickListener;
    private LinearLayout mLlSearchArea;
    private View mTitleView;
    private TextView mInputView;
    private View mFavView;
    /**
     * Static, so it is shared by all instances and rewritten from the dimension resource each time
     * any instance initialises.
     */
    private static int DELTA_TRANSLATE;

    public WeixinTitlebar(Context context) {
        super(context);
        initViews();
    }

    public WeixinTitlebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WeixinTitlebar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        DELTA_TRANSLATE = getResources().getDimensionPixelOffset(R.dimen.entry_weixin_header_searchbar_delta);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_entry_weixin_titlebar, this);
        mTitleView = findViewById(R.id.iv_entry_weixin_titlebar_logo);
        mInputView = ((TextView) findViewById(R.id.searchbar_search_textview));
        mLlSearchArea = (LinearLayout) findViewById(R.id.ll_search_area);

        mTitleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mOnBtnClickListener != null) {
                }
            }
        });

        mLlSearchArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, search clicks are ignored.
                if (mOnBtnClickListener != null)  {
                    mOnBtnClickListener.onSearchClick();
                }
            }
        });
    }

    public void setRatio(float ratio) {
        // The offset grows as the ratio falls. Ratio 1 gives 0, and ratio 0 gives the full delta.
        // With a delta of 100 px and a ratio of 0.5, the logo moves 50 px to the left, because the
        // value is negated below.
        float mDelateXRegion = (1.0f - ratio)  * DELTA_TRANSLATE;
        float mDelateXRegionTitle = -mDelateXRegion;
        ViewHelper.setTranslationX(mTitleView, mDelateXRegionTitle);
    }

    public void setOnBtnClickListener(OnBtnClickListener onBtnClickListener) {
        this.mOnBtnClickListener = onBtnClickListener;
    }

    /**
     * Callback for search-area clicks, registered through setOnBtnClickListener.
     */
    public interface OnBtnClickListener {
        void onSearchClick();
    }
}
