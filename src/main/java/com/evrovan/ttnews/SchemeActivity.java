/*
 * Routes an incoming deep-link URI by its host and then finishes itself, so it never stays on
 * screen. tab opens the entry screen on tab 0 when the name is home or absent, firstReadPage
 * parses the data parameter into a NewsEntity, and secondReadPage forwards only http or https
 * urls. Unknown hosts and rejected parameters open nothing.
 */
package com.evrovan.ttnews;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.app.stats.UmengStats;
import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.TTNewsSecondReadActivity;
import com.evrovan.weixintopic.read.entity.NewsEntity;

public class SchemeActivity extends BaseActivity {
  public static final String TAG = "schema";

  static final String HOST_TAB = "tab";
  static final String HOST_FIRSTREADPAGE = "firstReadPage";
  static final String HOST_SECONDREADPAGE = "secondReadPage";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      // A missing URI or host makes getHost() or the string switch throw NullPointerException,
      // which the catch turns into the entry-screen fallback.
      Uri uri = getIntent().getData();
      String host = uri.getHost();
      switch (host) {
        case HOST_TAB: {
          String name = uri.getQueryParameter("name");
          // TODO 暂时只有首页，如果后续增加了Tab就继续往下扩展
          name = TextUtils.isEmpty(name) ? "home" : name;
          // Any other tab name, for example news, opens nothing.
          if (name.equals("home")) {
            // 回到首页
            new EntryActivity.EntryIntentBuilder().setTab(0).setFromScheme(true).start(this);
          }
          break;
        }
        case HOST_FIRSTREADPAGE: {
          // 打开一读页
          String d = uri.getQueryParameter("data");
          if (TextUtils.isEmpty(d)) {
            break;
          }
          NewsEntity newsEntity = NewsEntity.fromString(d);
          // A null result from fromString skips navigation without reporting.
          if (newsEntity != null) {
            TTNewsFirstReadActivity.gotoActivity(this, newsEntity, TTNewsFirstReadActivity.FROM_SCHEMA, TTNewsFirstReadActivity.BACK_ACTION_TO_TAB_MAIN, true, 0);
          }
          break;
        }
        case HOST_SECONDREADPAGE: {
          // 打开二读页
          String url = uri.getQueryParameter("url");
          if (TextUtils.isEmpty(url)) {
            break;
          }
          String scheme = Uri.parse(url).getScheme();
          // A url with an ftp or javascript scheme, or with none, is dropped here.
          if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            break;
          }
          TTNewsSecondReadActivity.gotoActivity(this, url, TTNewsSecondReadActivity.FROM_SCHEMA, true);
          break;
        }
      }
    } catch (Throwable th) {
      // Any failure, including one inside a target's gotoActivity, falls back to tab 0 of the
      // entry screen and reports the error.
      new EntryActivity.EntryIntentBuilder().setTab(0).setFromScheme(true).start(this);
      UmengStats.reportError(th);
      th.printStackTrace();
    }
    // Reached on every path, including after the fallback.
    finish();
  }
}
