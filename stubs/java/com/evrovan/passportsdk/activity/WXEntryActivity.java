// Stand-in for the passport SDK's WeChat callback activity: WeChat would hand its answers to this screen; with no WeChat client here it closes at once.
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.os.Bundle;

public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
