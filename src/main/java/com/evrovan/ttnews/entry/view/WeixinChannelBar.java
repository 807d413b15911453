/*
 * A horizontal channel strip that wraps a ChannelHorizontalScrollView, a manage bar, an expand
 * button and a new-channel red dot, all inflated from one layout. The new-channel tip is driven by
 * preferences. checkShowNewChannelTip shows a popup when the configured signature differs from the
 * last one shown. Five seconds later it hides the popup, and if that dismissal fires the listener,
 * the red dot turns on and is kept pending across restarts. checkHideTipAndRedPoint clears the
 * tip, the pending flag and the dot, and the expand button rotates with paired animations.
 */
package com.evrovan.ttnews.entry.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.base.view.SogouPopupWindow;
import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.channel.ChannelHorizontalScrollView;
import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinChannelBar extends RelativeLayout {

    private ChannelHorizontalScrollView mChannelHorizontalScrollBar;
    private WeixinChannelManageBar mChannelManageBar;
    private View mChannelExpandOrCloseBtn;
    private View mNewChannelRedPoint;
    /**
     * Stays null until initNewChannelPop gets a non-empty alert, and is replaced by a new popup on
     * each such call.
     */
    private PopupWindow mNewChannelTip;

    /**
     * Both rotations are loaded once in initAnimation and shared by every show and dismiss path.
     */
    private Animation mChannelBarRightSwitchBtnUp2DownAnimation;
    private Animation mChannelBarRightSwitchBtnDown2UpAnimation;

    public WeixinChannelBar(Context context) {
        super(context);
        initViews();
    }

    public WeixinChannelBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WeixinChannelBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_entry_weixin_channelbar, this);
        mChannelHorizontalScrollBar = (ChannelHorizontalScrollView) findViewById(R.id.view_channels);
        mChannelManageBar = (WeixinChannelManageBar) findViewById(R.id.weixin_channelmanage_bar);

        mChannelExpandOrCloseBtn = findViewById(R.id.im_channels);
        // This click handler is replaced if setOnExpandClickListener is called.
        mChannelExpandOrCloseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChannelMoreClick();
            }
        });
        mNewChannelRedPoint = findViewById(R.id.iv_new_channel_point);

        // Restores the red dot from the pending flag, treating a missing key as false, so the dot
        // survives recreation of the view.
        boolean pending = SogouPreferences.getInstance().getBoolean("NEW_CHANNEL_POINT_PENDING", false);
        mNewChannelRedPoint.setVisibility(pending ? View.VISIBLE : View.GONE);

        initAnimation();
    }

    public void checkShowNewChannelTip() {
        String cachedSig = SogouPreferences.getInstance().getString("NEW_CHANNEL_SIG_SHOWN", null);

        String newChannelContent = SogouPreferences.getInstance().getString("CONFIG_NEW_CHANNEL", null);

        if (!TextUtils.isEmpty(newChannelContent)) {
            // The value is expected to look like "a|b", and the pipe is escaped because split
            // takes a regex. For example, "a|b" gives newSig "b". "a|" drops the trailing empty
            // string, leaving length 1, so nothing is shown.
            String newChannelData = SogouPreferences.getInstance().getString("CONFIG_SIG_NEW_CHANNEL", "");

            String[] split = newChannelData.split("\\|");

            if (split.length == 2) {
                String newSig = split[1];
                // A tip shows only for a signature that differs from the stored one, so once a
                // signature is stored it is not shown again.
                if (!TextUtils.isEmpty(newSig) && !newSig.equals(cachedSig)) {

                    try {
                        JSONObject jsonObject = new JSONObject(newChannelContent);
                        // optString gives an empty string when "alert" is missing. In that case no
                        // popup is built, but the signature is still stored.
                        String alert = jsonObject.optString("alert");

                        showNewChannelPop(alert);

                        SogouPreferences.getInstance().setString("NEW_CHANNEL_SIG_SHOWN", newSig);
                        SogouPreferences.getInstance().setBoolean("NEW_CHANNEL_POINT_PENDING", false);

                        // The listener is attached only when the delay ends, so only a dismissal
                        // from hideNewChannelPop at that moment turns the red dot on. If the popup
                        // was already closed, for example by an outside touch, isShowing is false,
                        // nothing is dismissed and the dot stays off.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mNewChannelTip != null) {
                                    mNewChannelTip.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            SogouPreferences.getInstance().setBoolean("NEW_CHANNEL_POINT_PENDING", true);
                                            if (mNewChannelRedPoint != null) {
                                                mNewChannelRedPoint.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                                hideNewChannelPop();
                            }
                        }, 5 * 1000);
                    } catch (JSONException e) {

                    }
                }
            }
        }
    }

    private void initNewChannelPop(String alert) {
        if (!TextUtils.isEmpty(alert)) {
            String tip;
            // Alerts longer than 10 characters are cut to their first 10 plus "...". For example,
            // a 12-character alert shows as 13 characters.
            if (alert.length() > 10) {
                tip = alert.substring(0, 10) + "...";
            } else {
                tip = alert;
            }

            LayoutInflater inflater = LayoutInflater.from(SogouApplication.getInstance());
            View view = inflater.inflate(R.layout.pop_new_channel, null);
            TextView tvNewChannelTip = (TextView) view.findViewById(R.id.message_text);
            tvNewChannelTip.setText(tip);
            // The popup sizes to its content and is focusable. The touch settings together with a
            // background drawable let a touch outside dismiss it.
            mNewChannelTip = new SogouPopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            mNewChannelTip.setTouchable(true);
            mNewChannelTip.setOutsideTouchable(true);
            mNewChannelTip.setBackgroundDrawable(new BitmapDrawable());
        }
    }

    private void showNewChannelPop(String alert) {
        initNewChannelPop(alert);
        if (mNewChannelTip != null) {
            // Anchors the popup below the expand button, and does nothing when the alert was
            // empty.
            mNewChannelTip.showAsDropDown(mChannelExpandOrCloseBtn);
        }
    }

    public void hideNewChannelPop() {
        if (mNewChannelTip != null && mNewChannelTip.isShowing()) {
            mNewChannelTip.dismiss();
        }
    }

    public WeixinChannelManageBar getChannelManageBar() {
        return mChannelManageBar;
    }

    private void initAnimation() {
        mChannelBarRightSwitchBtnUp2DownAnimation = AnimationUtils.loadAnimation(
                getContext(), R.anim.read_channel_rotate_up_to_down);
        mChannelBarRightSwitchBtnDown2UpAnimation = AnimationUtils.loadAnimation(
                getContext(), R.anim.read_channel_rotate_down_to_up);
    }

    public boolean hasChannel() {
        return ListUtil.isNotEmpty(mChannelHorizontalScrollBar.getChannelList());
    }

    /**
     * Hides the manage bar at once, with no fade, and stops any animation running on it.
     */
    public void goneManageBar() {
        mChannelManageBar.setVisibility(GONE);
        mChannelManageBar.clearAnimation();
    }

    /**
     * Fades the manage bar in and rotates the button. Compare showChannelManagerBar, which only
     * rotates the button.
     */
    public void showChannelManageBar() {
        mChannelManageBar.show();
        mChannelExpandOrCloseBtn.startAnimation(mChannelBarRightSwitchBtnUp2DownAnimation);
    }

    public void dismissChannelManageBar() {
        mChannelManageBar.dismiss();
        mChannelExpandOrCloseBtn.startAnimation(mChannelBarRightSwitchBtnDown2UpAnimation);
    }

    private void onChannelMoreClick() {
        showChannelManagerBar();
    }

    /**
     * Only rotates the expand button and leaves the manage bar's visibility unchanged.
     */
    private void showChannelManagerBar() {
        mChannelExpandOrCloseBtn.startAnimation(mChannelBarRightSwitchBtnUp2DownAnimation);
    }

    public void dismissChannelManagerBar() {
        mChannelExpandOrCloseBtn.startAnimation(mChannelBarRightSwitchBtnDown2UpAnimation);
    }

    public void setOnExpandClickListener(OnClickListener onClickListener) {
        mChannelExpandOrCloseBtn.setOnClickListener(onClickListener);
    }

    /**
     * Called to clear everything at once: any visible tip, the stored pending flag and the red
     * dot.
     */
    public void checkHideTipAndRedPoint() {
        hideNewChannelPop();

        boolean pending = SogouPreferences.getInstance().getBoolean("NEW_CHANNEL_POINT_PENDING", true);
        if (pending) {
            SogouPreferences.getInstance().setBoolean("NEW_CHANNEL_POINT_PENDING", false);
        }
        if (mNewChannelRedPoint != null) {
            mNewChannelRedPoint.setVisibility(View.GONE);
        }
    }

    public void setFocus(String channelKey) {
        mChannelHorizontalScrollBar.setFocus(channelKey);
    }

    public void setFocus(int focus) {
        mChannelHorizontalScrollBar.setFocus(focus);
    }

    /**
     * Sets the new list on the scroll view, then tells it to refresh its items.
     */
    public void updateChannelList(ArrayList<ChannelEntity> list) {
        mChannelHorizontalScrollBar.setChannelList(list);
        mChannelHorizontalScrollBar.notifyDataSetChanaged();
    }

    public void setItemClickListener(ChannelHorizontalScrollView.OnChannelClickListener clickListener) {
        mChannelHorizontalScrollBar.setItemClickListener(clickListener);
    }

    public void updateChannelSubIdAndName(ChannelEntity channelEntity) {
        mChannelHorizontalScrollBar.updateChannelSubIdAndName(channelEntity);
    }

    public void showEmpty(boolean empty) {
        ViewUtils.setInvisible(mChannelExpandOrCloseBtn, !empty);
    }

    public void hideEmpty(boolean empty) {
        ViewUtils.setVisible(mChannelExpandOrCloseBtn, !empty);
    }
}
