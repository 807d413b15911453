package com.evrovan.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrovan.base.BaseActivity;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.ToastUtil;

import org.json.JSONObject;

/**
 * The sign-in screen: WeChat, QQ or the passport's own account (手机号). A sign-in closes it with
 * RESULT_OK and the starting intent as data (extras kept); a failure toasts and stays.
 */
public class SogouLoginEntryActivity extends BaseActivity implements View.OnClickListener {

    /** from: where sign-in was asked for (0 the LBS page, 1 elsewhere); the screen is the same. */
    public static void gotoSogouLoginEntry(Activity activity, int from) {
        activity.startActivity(new Intent(activity, SogouLoginEntryActivity.class));
        activity.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_scale);
    }

    public static void gotoSogouLoginEntryFromBottom(Activity activity, int from) {
        activity.startActivity(new Intent(activity, SogouLoginEntryActivity.class));
        activity.overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.no_move);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_entry);
        ((TextView) findViewById(R.id.title_tv)).setText("登录");
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.login_wechat).setOnClickListener(this);
        findViewById(R.id.login_qq).setOnClickListener(this);
        findViewById(R.id.login_sogou).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_wechat) {
            login("wechat", "微信", LoginManagerFactory.ProviderType.WECHAT);
        } else if (id == R.id.login_qq) {
            login("qq", "QQ", LoginManagerFactory.ProviderType.QQ);
        } else if (id == R.id.login_sogou) {
            login("sogou", "手机号", LoginManagerFactory.ProviderType.PHONE);
        } else {
            finish();
        }
    }

    private void login(final String type, final String name, LoginManagerFactory.ProviderType provider) {
        LoginHelper.getInstance().reportLoginStat(type);
        LoginHelper.getInstance().login(this, provider, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject user) {
                ToastUtil.show(SogouLoginEntryActivity.this, R.string.login_succeed);
                LoginHelper.getInstance().reportLoginSuccessStat(type);
                setResult(RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void onFail(int errCode, String errStr) {
                if (errCode == PassportConstant.ERR_CODE_NOT_INSTALL) {
                    ToastUtil.show(SogouLoginEntryActivity.this,
                            getString(R.string.no_install_share_app) + name + "客户端");
                } else {
                    ToastUtil.show(SogouLoginEntryActivity.this, R.string.login_fail);
                }
            }
        });
    }
}
