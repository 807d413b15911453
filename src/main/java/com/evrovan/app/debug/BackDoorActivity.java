/*
 * Builds a diagnostics screen from two intent extras, the "log" text and the KEY_QUERY value.
 * onCreate inflates the layout and wires the views. It then fills one text view with a
 * semicolon-separated app and device line, the last request log and three push registration ids.
 * Last, it shows or hides the database-copy row based on the query. initView has to run before
 * initDetailLog, because only initView assigns tvDetailLog, which initDetailLog writes to and its
 * click listener reads back.
 */
package com.evrovan.app.debug;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.base.BaseActivity;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.DbCopier;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.push.PushPreferences;
import com.evrovan.ttnews.push.UmengPushHelper;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

public class BackDoorActivity extends BaseActivity {

    private TextView tvVersion;
    private TextView tvTitle;
    /**
     * Holds the full diagnostics text; the click listener copies its current text, not a
     * separately kept copy.
     */
    private TextView tvDetailLog;

    /**
     * Intent extra key whose value decides whether the database-copy row is visible.
     */
    public final static String KEY_QUERY = "key.query";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_door);

        // May be null or empty; initDetailLog then falls back to the value stored in preferences.
        String log = getIntent().getStringExtra("log");

        initView();

        initDetailLog(log);

        String query = getIntent().getStringExtra(KEY_QUERY);
        initCopyDb(query);
    }


    private void initCopyDb(String query){
        // isEmpty guards against null before equalsIgnoreCase, and the match ignores case against
        // the string resource, so any casing of that resource text reveals the row.
        if (!TextUtils.isEmpty(query) && query.equalsIgnoreCase(getString(R.string.back_door2))){
            findViewById(R.id.ll_copy_db).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_copy_db).setVisibility(View.GONE);
        }

        // The listener is attached whatever the visibility chosen above; each tap calls copyDb and
        // then shows the toast without checking any result.
        findViewById(R.id.rl_copy_db).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DbCopier.copyDb();
                ToastUtil.show(getApplicationContext(), "copy成功");
            }
        });
    }

    private void initView() {

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithDefaultAnim();
            }
        });

        tvTitle = (TextView) findViewById(R.id.title_tv);
        tvTitle.setText(R.string.appName);

        tvVersion = (TextView) findViewById(R.id.app_ver);
        // Shows version, channel and source channel on one line, separated by two spaces and the
        // labels.
        tvVersion.setText(SogouApplication.VERSION_NAME + "  渠道号：" + DeviceIds.getChannel(this) + "  原始渠道号：" + DeviceIds.getSourceChannel(this));

        tvDetailLog = (TextView) findViewById(R.id.system_detail_log);

    }

    private void initDetailLog(String log) {
        StringBuffer sb = new StringBuffer();

        // The application instance, not this activity, supplies the display metrics and channel
        // lookups in getAppInfo.
        sb.append("基本信息:").append(getAppInfo(SogouApplication.getInstance()));
        sb.append("\n");

        sb.append("最后一次请求信息:").append("\n");

        if (log != null && !log.isEmpty()) {
            sb.append(log);
        } else {
            SogouPreferences sp = SogouPreferences.getInstance();
            // With no stored value the default null comes back, and StringBuffer.append(String)
            // writes the text "null"; the push ids below behave the same when null.
            String logLast = sp.getString("web_page_time_consume", null);
            sb.append(logLast);
        }
        sb.append("\n");

        sb.append("UmengPushId：").append(UmengPushHelper.getRegistrationId(this)).append("\n");
        sb.append("MiPushId：").append(PushPreferences.getInstance().getMiRegId()).append("\n");
        sb.append("UPDPushId：").append(PushPreferences.getInstance().getClientId()).append("\n");

        tvDetailLog.setText(sb.toString());
        tvDetailLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLIPBOARD_SERVICE returns android.content.ClipboardManager, a subclass of the
                // android.text class, so this cast holds.
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cmb.setText(tvDetailLog.getText());
                ToastUtil.show(BackDoorActivity.this, "已复制");
            }
        });
    }


    /**
     * 获得当前应用相关信息
     *
     * @return 以分号分隔的应用与设备信息，以 info:appsearch; 开头
     */
    private String getAppInfo(Context context) {
        StringBuilder builder = new StringBuilder();

        String appVersion = SogouApplication.VERSION_NAME;
        String imei = DeviceIds.getMid();
        String imsi = DeviceIds.getUuid();
        String network = DeviceIds.getNetworkType(context);
        // Pixel sizes come from the current display metrics, so width and height follow the
        // orientation at the time of the call.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        String channel = DeviceIds.getChannel(context);
        String channelUUID = DeviceIds.getSubscriberId();
        String sourceChannel = DeviceIds.getSourceChannel(context);

        String androidID = DeviceIds.getEncryptedDeviceId(context);
        // The last three fields are always the literal text "reservation".
        String sn = "reservation";
        String simOperetor = "reservation";
        String screenResolution = "reservation";

        // Field order is fixed: prefix, version, brand, model, device, product, SDK, release, the
        // getMid value, network, channel, width, height, subscriber id, source channel, encrypted
        // device id, then the getUuid value, so imsi comes later than it is declared, ending with
        // CRLF; e.g. width 1080 and height 2340 appear as ";1080;2340;".
        builder.append("info:appsearch;").append(appVersion).append(";")
                .append(Build.BRAND).append(";")
                .append(Build.MODEL).append(";")
                .append(Build.DEVICE).append(";")
                .append(Build.PRODUCT).append(";")
                .append(Build.VERSION.SDK).append(";")
                .append(Build.VERSION.RELEASE).append(";")
                .append(imei).append(";")
                .append(network).append(";")
                .append(channel).append(";")
                .append(width).append(";")
                .append(height).append(";")
                .append(channelUUID).append(";")
                .append(sourceChannel).append(";")
                .append(androidID).append(";")
                .append(imsi).append(";")
                .append(sn).append(";")
                .append(simOperetor).append(";")
                .append(screenResolution).append("\r\n");
        return builder.toString();
    }


}
