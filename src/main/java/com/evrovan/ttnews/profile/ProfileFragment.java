/*
 * Profile tab showing the signed-in user's avatar and nickname or a login prompt, activity links
 * loaded from HotActivityDao, rows for favourites, downloads, feedback and settings, and a red dot
 * on settings. The dot follows a boolean preference that is rechecked on each resume and on
 * CommentEvent type 4, and cleared when feedback or settings opens. A receiver registered in
 * onCreateView handles login changes and list refresh broadcasts; it and the EventBus subscription
 * are dropped in onDestroy. Tapping the avatar or prompt starts login, or offers logout when
 * already signed in.
 */
package com.evrovan.ttnews.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.BaseFragment;
import com.evrovan.base.UrlUtils;
import com.evrovan.base.db.HotActivityDao;
import com.evrovan.base.view.dlg.CustomAlertDialog;
import com.evrovan.base.view.dlg.DialogCallback;
import com.evrovan.download.DownloadListActivity;
import com.evrovan.share.LoginHelper;
import com.evrovan.share.ShareInfo;
import com.evrovan.share.SogouLoginEntryActivity;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.weixintopic.fav.WeixinNewsFavoriteActivity;
import com.evrovan.weixintopic.read.comment.event.CommentEvent;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.processor.CircleImageProcessor;
import com.taltevel.common.imagecache.target.RecyclingImageView;
import com.taltevel.common.util.NetworkUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment {
   
    private RecyclingImageView imgProfileLogo;
    private RecyclingImageView imgProfileLogoSurround;
    private TextView txtProfileName;

    private View mLayoutView;

    // 登录广播
    private LoginReceiver myReceiver;
    private IntentFilter filter;

    private TextView tvToLogin;
    private ImageView imSettingButtonUpgrade;
    
    /**
     * Action matched in LoginReceiver; a broadcast with it makes the fragment rebuild the activity
     * list.
     */
    public static final String BROAD_CAST_REFRESH_ACTIVITY_ACITION = "android.intent.action.REFRESH_HOT_ACTIVITY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, before any view exists, so onUpdateRedDot can run while the
        // settings icon is still null.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume, so the dot reflects changes made while the tab was not
        // showing.
        checkShowRedDot();
        LogUploader.sendLog("6", "1");
    }
    
    /**
     * Delivered on the main thread because it touches views; only events of type 4 trigger the
     * check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateRedDot(CommentEvent event) {
        if (event.getType() == 4) {
            checkShowRedDot();
        }
    }
    
    private void checkShowRedDot() {
        // The icon is null until initView runs, and EventBus events can arrive before
        // onCreateView.
        if (imSettingButtonUpgrade != null) {
            // The preference defaults to false, so the dot stays hidden until true is stored under
            // this key.
            if (SogouPreferences.getInstance().getBoolean("profile_frag_setting_show_red", false)) {
                imSettingButtonUpgrade.setVisibility(View.VISIBLE);
            } else {
                imSettingButtonUpgrade.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so no container applies the root's XML layout params.
        mLayoutView = inflater.inflate(R.layout.fragment_profile, null, false);
        initView();

        filter = new IntentFilter();
        filter.addAction("android.intent.action.broad_cast_login_feedback");
        filter.addAction(BROAD_CAST_REFRESH_ACTIVITY_ACITION);
        // When the view is recreated while the fragment lives, the previous receiver is
        // unregistered before the new one replaces it, so at most one stays registered.
        if (myReceiver != null) {
            SogouApplication.getInstance().unregisterReceiver(myReceiver);
        }
        myReceiver = new LoginReceiver();
        // Registered on the application context; a receiver from an earlier view is unregistered
        // above, and the current one in onDestroy instead of onDestroyView.
        SogouApplication.getInstance().registerReceiver(myReceiver, filter);

        return mLayoutView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mLayoutView is set and an activity is attached for the first
        // fill of the list.
        refreshHotActivity();
    }

    private void updateUserUI(boolean showOnLine) {
        // true shows the stored user's avatar and nickname; false resets to the default picture
        // and the login prompt.
        if (showOnLine) {
            // 已登录
            imgProfileLogoSurround.setVisibility(View.VISIBLE);
            // With no stored user info, only the avatar ring becomes visible; the name and login
            // prompt keep their current state.
            if (LoginHelper.getInstance().getUserInfo() != null) {

                // The avatar URL comes from getAvatar() and the nickname from getNickname() of the
                // stored ShareInfo.
                String img = LoginHelper.getInstance().getUserInfo().getAvatar();
                showUserImageLogo(imgProfileLogo, img);
                txtProfileName.setText(LoginHelper.getInstance().getUserInfo().getNickname());
                tvToLogin.setVisibility(View.GONE);
            }

        } else {
            // The loader is cleared for this view before its drawable is dropped, then the default
            // background replaces the avatar.
            ImageLoader.clear(imgProfileLogo);
            imgProfileLogoSurround.setVisibility(View.INVISIBLE);
            imgProfileLogo.setImageDrawable(null);
            imgProfileLogo.setBackgroundResource(R.drawable.user_selecter);
            // The two text views change only while the fragment is attached to an activity.
            if (getActivity() != null) {
                tvToLogin.setVisibility(View.VISIBLE);
                txtProfileName.setVisibility(View.GONE);
            }
        }
    }

    private void showUserImageLogo(RecyclingImageView imgProfileLogo, String url) {
        // The literal text null counts as a missing URL, so null, empty and that text all show the
        // fallback drawable.
        if (url == null || "".equals(url) || "null".equals(url)) {
            ImageLoader.clear(imgProfileLogo);
            imgProfileLogo.setImageDrawable(null);
            imgProfileLogo.setBackgroundResource(R.drawable.uesr_p_ic04);
        } else {
            // Any other URL shows a placeholder and is loaded through CircleImageProcessor into
            // the view.
            ImageLoader.load(url)
                    .placeholder(R.drawable.user_p_ic01)
                    .processor(CircleImageProcessor.getInstance())
                    .into(imgProfileLogo);
        }
    }

    @Override
    public void onDestroy() {
        // Failures while unregistering are printed and swallowed, so super.onDestroy still runs.
        try {
            if (myReceiver != null) {
                SogouApplication.getInstance().unregisterReceiver(myReceiver);
                myReceiver = null;
            }
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * An inner class, so it reads and updates the fragment's views directly.
     */
    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // 接收登录广播
            if (action.equals("android.intent.action.broad_cast_login_feedback")) {
                ShareInfo activityInfo = LoginHelper.getInstance().getUserInfo();
                // Only isWeixinLogin counts as signed in; any other state after login feedback
                // resets the UI to logged out.
                if (LoginHelper.getInstance().isWeixinLogin()) {
                    // If the login flag is set but no user info is stored, nothing changes.
                    if (activityInfo != null) {
                        String userName = activityInfo.getNickname();
                        String logoUrl =  activityInfo.getAvatar();
                        updateUserUIFromNet(userName, logoUrl);
                        // Unlike updateUserUI(true), this path also makes the nickname visible
                        // again after updateUserUI(false) hid it.
                        tvToLogin.setVisibility(View.GONE);
                        txtProfileName.setVisibility(View.VISIBLE);
                    }
                } else {
                    updateUserUI(false);
                }
            } else if (action.equals(BROAD_CAST_REFRESH_ACTIVITY_ACITION)) {
                refreshHotActivity();
            }
        }

    }

    /**
     * 用给定的昵称和头像地址刷新用户信息
     */
    private void updateUserUIFromNet(String userName, String logUrl) {
        // Leaves the login prompt and the name's visibility alone; the receiver sets those after
        // calling it.
        imgProfileLogoSurround.setVisibility(View.VISIBLE);
        showUserImageLogo(imgProfileLogo, logUrl);
        txtProfileName.setText(userName);
    }

    private void initView() {
        imgProfileLogo = (RecyclingImageView) mLayoutView
                .findViewById(R.id.im_profile_logo);
        imgProfileLogoSurround = (RecyclingImageView) mLayoutView
                .findViewById(R.id.img_icon_surround);
        txtProfileName = (TextView) mLayoutView.findViewById(R.id.tv_profile_name);
        tvToLogin = (TextView) mLayoutView.findViewById(R.id.tv_to_login);
        tvToLogin.setText(getString(R.string.click_to_login));
        tvToLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                login();
            }
        });
        imSettingButtonUpgrade = (ImageView) mLayoutView.findViewById(R.id.im_setting_button_upgrade);
        // 设置登录
        imgProfileLogo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                login();
            }
        });

        // 我的收藏
        mLayoutView.findViewById(R.id.rl_fav).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    LogUploader.sendLog("6", "5");
                    // The host is cast to BaseActivity; a failed cast or open is printed rather
                    // than crashing the tab.
                    WeixinNewsFavoriteActivity.openFavoriteActivity((BaseActivity) getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 我的下载
        mLayoutView.findViewById(R.id.rl_download).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The host is cast to EntryActivity so the list opens with its default animation.
                Intent intent = new Intent(getActivity(), DownloadListActivity.class);
                ((EntryActivity)getActivity()).startActivityWithDefaultAnim(intent);
            }
        });
        // 意见反馈
        mLayoutView.findViewById(R.id.rl_feedback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUploader.sendLog("6", "8");
                FeedbackActivity.startFeedbackActivity(getActivity(), "33");
                // Opening feedback clears the red-dot flag in preferences and hides the dot at
                // once, without waiting for the next check.
                SogouPreferences.getInstance().setBoolean("profile_frag_setting_show_red", false);
                imSettingButtonUpgrade.setVisibility(View.GONE);
            }
        });

        // 设置
        mLayoutView.findViewById(R.id.rl_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUploader.sendLog("6", "9");
                Intent intent = new Intent(getActivity(), PreferencesActivity.class);
                ((EntryActivity)getActivity()).startActivityWithDefaultAnim(intent);
                // Opening settings clears the red dot the same way feedback does.
                SogouPreferences.getInstance().setBoolean("profile_frag_setting_show_red", false);
                imSettingButtonUpgrade.setVisibility(View.GONE);
            }
        });
        // 根据是否已登录刷新用户信息
        if (LoginHelper.getInstance().isWeixinLogin()) {
            updateUserUI(true);
        } else {
            updateUserUI(false);
        }
    }

    private void login() {
        LogUploader.sendLog("6", "2");
        // Without a network only a toast appears; with one, a tap either opens the login entry or
        // offers logout.
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            if (!LoginHelper.getInstance()
                    .isWeixinLogin()) {
                SogouLoginEntryActivity.gotoSogouLoginEntryFromBottom(getActivity(), 1);
            } else {
                // 已登录时弹出退出登录的确认框
                showLoginOutDialog();
            }
        } else {
            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshHotActivity() {
        // The receiver can fire after the fragment is detached; without an activity the list is
        // left as it is.
        if (getActivity() == null) {
            return;
        }
        // Each call reads the stored list again, so a refresh broadcast shows any change.
        ArrayList<HotActivityItem> dataList = HotActivityDao.loadActivities();
        LinearLayout activity_container = (LinearLayout) mLayoutView.findViewById(R.id.ll_activity_container);
        View divider = mLayoutView.findViewById(R.id.divider_hot_activity);
        // A null or empty list hides both the section and its divider.
        if (dataList != null && dataList.size() > 0) {
            divider.setVisibility(View.VISIBLE);
            activity_container.setVisibility(View.VISIBLE);

            LinearLayout hotActivityContainer = (LinearLayout) mLayoutView.findViewById(R.id.ll_hot_activity_container);
            // Old rows are removed first, so repeated refreshes rebuild the list instead of
            // appending duplicates.
            hotActivityContainer.removeAllViews();

            for (int i = 0; i < dataList.size(); i++) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                final HotActivityItem item = dataList.get(i);
                // The outer container is passed only for layout params; with attachToRoot false,
                // the row is added to the inner container further down.
                View hotView = inflater.inflate(R.layout.view_hot_activity_item, activity_container, false);

                TextView name = (TextView) hotView.findViewById(R.id.tv_activity_name);
                name.setText(item.getName());

                ImageView hot = (ImageView) hotView.findViewById(R.id.im_hot);
                hot.setVisibility(item.isHot() ? View.VISIBLE : View.GONE);

                View divider2 = hotView.findViewById(R.id.divider);
                // The divider under the last row is hidden; with three items, only i = 2 hides it.
                if (i == dataList.size() - 1) {
                    divider2.setVisibility(View.GONE);
                } else {
                    divider2.setVisibility(View.VISIBLE);
                }

                // capture_palm_activity 额外显示图标
                if (item.getId().equals("capture_palm_activity")) {
                    ImageView icon = (ImageView) hotView.findViewById(R.id.tv_activity_icon);
                    icon.setVisibility(View.VISIBLE);
                }

                hotView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored when the fragment is detached or the item's URL is
                        // empty.
                        if (getActivity() == null || item.getUrl().equals("")) return;
                        LogUploader.sendLog("6", "4");
                        // The item's URL is passed through UrlUtils.formatUrl before
                        // BrowserActivity opens it.
                        BrowserActivity.openUrl(getActivity(), getResources().getString(R.string.back_to_old_version), UrlUtils.formatUrl(item.getUrl()), -1, false, true, false, false);
                    }
                });

                hotActivityContainer.addView(hotView);
            }
        } else {
            // 没有活动, 活动标题和小图标都不显示
            activity_container.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    private void showLoginOutDialog() {
    	// A new dialog is built on each call rather than cached.
    	CustomAlertDialog dialog = new CustomAlertDialog(
                getActivity());
        dialog.setMessage(R.string.if_login_out);
        dialog.setTitle(R.string.logout);
        dialog.setBtnResId(R.string.exit, R.string.cancel);
        dialog.setDialogCallback(new DialogCallback() {
            @Override
            public void onPositiveButtonClick() {
                LogUploader.sendLog("6", "3");
                // The ring is hidden before logout; updateUserUI(false) then resets the avatar,
                // prompt and name.
                imgProfileLogoSurround.setVisibility(View.INVISIBLE);
                LoginHelper.getInstance().logout(getActivity());
                updateUserUI(false);
            }
        });
        dialog.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets the support Fragment's private child-manager field to null by reflection, so a
            // re-attached fragment does not reuse the old manager. If the field is missing or
            // inaccessible, the fragment fails with a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    
}
