/*
 * Shows a dialog built on BaseUpgradeDialog that warns the running app is not the official release
 * and offers to download it. Showing the dialog and each button press send their own code pair
 * through LogUploader. The download button opens the URL from the UpgradeVersionBean passed to
 * setUpgradeInfo.
 */
package com.evrovan.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.ttnews.R;
import com.evrovan.upgrade.BaseUpgradeDialog;
import com.evrovan.upgrade.UpgradeVersionBean;

/**
 * 钓鱼软件提示升级弹框
 */
public class DefenseDialog extends BaseUpgradeDialog {

    private TextView messageView;

    private UpgradeVersionBean upgradeInfo;

    public DefenseDialog(Activity context) {
        super(context);
        // title and contentLayoutId are inherited fields, set here for the base class to use.
        title = "1";
        contentLayoutId = R.layout.dialog_defense_content;
    }

    @Override
    protected void initView() {
        TextView tv = (TextView) findViewById(com.video.R.id.title);
        tv.setText(R.string.defense_title);
        messageView = (TextView) findViewById(R.id.updatecontentvalue);
        // The message is HTML so that Html.fromHtml renders the red font span.
        String msg = "蓝鲸检测到您当前使用的软件是<font color=\"#ff0000\">非蓝鲸官方正式版</font>，可能存在盗取手机私人信息、监听账号密码等风险，建议您立即更新至官方正式版，保证手机安全。<br><br> 注：为避免安装中的问题，下载成功后请先卸载本软件，再进行安装~";
        messageView.setText(Html.fromHtml(msg));

        Button btn = (Button) findViewById(R.id.upexit);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUploader.sendLog("35", "4");
                // Exit only dismisses; download also dismisses, then opens the download page.
                dialog.dismiss();
            }
        });
        btn = (Button) findViewById(R.id.updownload);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUploader.sendLog("35", "2");
                dialog.dismiss();
                openDownloadPage();
            }
        });
    }
    
    @Override
    public void show() {
    	LogUploader.sendLog("35", "1");
    	super.show();
    }

    private void openDownloadPage() {
        // Does nothing when setUpgradeInfo was not called before the button press.
        if (upgradeInfo != null) {
            Uri url = Uri.parse(upgradeInfo.getUpdateUrl());
            Intent it = new Intent(Intent.ACTION_VIEW, url);
            it.setData(url);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }
    }

    public void setUpgradeInfo(UpgradeVersionBean upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
    }

}
