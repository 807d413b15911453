/*
 * Reuses the passport SDK's WXEntryActivity unchanged under this app's wxapi package.
 */
package com.evrovan.ttnews.wxapi;

public class WXEntryActivity extends com.evrovan.passportsdk.activity.WXEntryActivity {
}
