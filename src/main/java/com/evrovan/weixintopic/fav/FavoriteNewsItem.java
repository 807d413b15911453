/*
 * Favourite row model: a NewsEntity plus the favor_time text. It defaults to layoutType 1 and
 * compares and hashes by link alone, so list contains and remove match items that share a link.
 */
package com.evrovan.weixintopic.fav;

import android.text.TextUtils;

import com.evrovan.weixintopic.read.entity.NewsEntity;

/**
 * 新闻条目数据结构
 */

public class FavoriteNewsItem extends NewsEntity {
    public String favorTime = "";

    public FavoriteNewsItem() {
        super();
        layoutType = 1;
    }


    @Override
    public boolean equals(Object obj) {
        // Two items with empty links are never equal, not even an item to itself.
        return obj != null && obj instanceof FavoriteNewsItem && !TextUtils.isEmpty(((FavoriteNewsItem) obj).link)
                && !TextUtils.isEmpty(this.link)
                && ((FavoriteNewsItem) obj).link.equals(this.link);
    }

    @Override
    public int hashCode() {
        return TextUtils.isEmpty(link) ? 0 : link.hashCode();
    }
}
