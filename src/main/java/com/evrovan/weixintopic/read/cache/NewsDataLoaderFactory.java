/*
 * Creates an ArticleListLoader on the application context rather than the caller's Activity,
 * paired with a pingback provider.
 */
package com.evrovan.weixintopic.read.cache;

import android.content.Context;

import com.evrovan.pingback.PingBackProviders;

public class NewsDataLoaderFactory {

    public static ArticleListContract create(Context context) {
        return new ArticleListLoader(context.getApplicationContext(), PingBackProviders.getWeixinTopic());
    }
}
