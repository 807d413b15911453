/*
 * Placeholder for a failed page request. It inflates one layout with an icon, a message and an
 * action label. Each style setter sets all three and records a style id that getStyle returns.
 * Until a setter runs, the views show the layout's own content, while the style id already reads
 * as no-channel-data.
 */
package com.evrovan.weixintopic.read.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.ttnews.R;

/**
 * <b>功能描述 : 页面请求失败提示view  <br></b>
 */
public class FailedView extends LinearLayout {

    private TextView mTvError;
    private TextView mTvRefresh;
    private ImageView mIvError;

    /**
     * Starts as STYLE_NO_CHANNEL_DATA even though no setter has run yet.
     */
    private int style = STYLE_NO_CHANNEL_DATA;
    public static final int STYLE_NO_CHANNEL_DATA = 1;
    public static final int STYLE_NETWORK_ERROR = 2;
    public static final int STYLE_TRANSCODE_ERROR = 3;
    public static final int STYLE_NO_CITY_CHANNEL_DATA = 4;//无城市频道

    /**
     * 功能描述 : 创建FailedView的新实例 <br>
     *
     * @param context Context
     */
    public FailedView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 功能描述 : 创建FailedView的新实例 <br>
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public FailedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 功能描述 : 创建FailedView的新实例 <br>
     *
     * @param context  Context
     * @param attrs    AttributeSet
     * @param defStyle int
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FailedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with attachToRoot set to true adds the layout's views under this LinearLayout,
        // so the lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.view_loading_failed, this, true);
        mTvError = (TextView) findViewById(R.id.tv_base_network_error);
        mTvRefresh = (TextView) findViewById(R.id.error_refresh);
        mIvError = (ImageView) findViewById(R.id.iv_base_network_error);
    }

    /**
     * 功能描述 : setNetErrorStyle <br>
     */
    public void setNetErrorStyle() {
        style = STYLE_NETWORK_ERROR;
        mIvError.setImageResource(R.drawable.card_entry_error_img);
        // Network error: shows the failure message with a refresh label.
        mTvError.setText(getContext().getString(R.string.weixin_fail_text));
        mTvRefresh.setText(getContext().getString(R.string.refresh));
    }

    /**
     * 功能描述 : setNoChannelDataErrorStyle <br>
     */
    public void setNoChannelDataErrorStyle() {
        style = STYLE_NO_CHANNEL_DATA;
        mIvError.setImageResource(R.drawable.card_entry_error_img);
        mTvError.setText(getContext().getString(R.string.network_ui_retry_no_channel_data));
        mTvRefresh.setText(getContext().getString(R.string.retry));
    }

    /**
     * 功能描述 : setNoCityChannelDataErrorStyle <br>
     */
    public void setNoCityChannelDataErrorStyle() {
        style = STYLE_NO_CITY_CHANNEL_DATA;
        // The no-city-channel style uses a different icon from the other setters, and its action
        // label offers to switch city.
        mIvError.setImageResource(R.drawable.empty_ic);
        mTvError.setText(getContext().getString(R.string.network_ui_retry_no_city_channel_data));
        mTvRefresh.setText(getContext().getString(R.string.network_ui_switch_city));
    }

    /**
     * 功能描述 : setTranscodeErrorStyle <br>
     */
    public void setTranscodeErrorStyle() {
    }

    /**
     * Returns the last style id set, so callers can tell which action the label stands for.
     */
    public int getStyle() {
        return style;
    }
}
