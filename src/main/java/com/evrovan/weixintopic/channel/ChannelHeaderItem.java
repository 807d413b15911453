/*
 * Holds one header icon: its title, icon URL, target URL and a local flag. fromJson accepts only
 * objects that have both a title and a target URL. createView inflates the item layout, loads the
 * icon, shortens the title and wires a click that opens the target. A local flag of 1 routes the
 * click to the location web view and any other value to the general browser; each click also sends
 * a log with the title.
 */
package com.evrovan.weixintopic.channel;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.lbs.LBSWebViewActivity;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.target.RecyclingImageView;

import java.io.Serializable;

import org.json.JSONObject;

public class ChannelHeaderItem implements Serializable {

    public ChannelHeaderItem(String title, String iconUrl, String targetUrl, int local) {
        this.title = title;
        this.iconUrl = iconUrl;
        this.targetUrl = targetUrl;
        this.local = local;
    }

    private String title = "";
    private String iconUrl = "";
    private String targetUrl = "";
    private int local;

    public View createView(final LayoutInflater inflater) {
        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.layout_read_list_header_item, null);
            //Icon
            RecyclingImageView imageView = (RecyclingImageView) view.findViewById(R.id.riv_header_item_icon);
            // With no icon URL no image load is started, so the view keeps whatever the layout
            // shows.
            if (!TextUtils.isEmpty(iconUrl)) {
                ImageLoader.load(iconUrl).placeholder(R.drawable.local_top_default_pic).into(imageView);
            }
            TextView title_tv = (TextView) view.findViewById(R.id.tv_header_item_title);
            String title_text = title;
            // Titles longer than four characters are cut, so "ABCDEF" shows as "ABCD...".
            if (title_text.length() > 4) {
                title_text = title_text.substring(0, 4) + "...";
            }
            title_tv.setText(title_text);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click uses the inflater's context, which is captured when the view is
                    // built.
                    openTarget(inflater.getContext());
                }
            });
        }
        return view;
    }

    private void openTarget(Context context) {
        if (isLocal()) {
            LBSWebViewActivity.openUrl(context, 2, targetUrl, title);
        } else {
            BrowserActivity.openUrl(context, title, targetUrl, 1, false, true, true);
        }

        LogUploader.sendLogWithExtra("2", "92", this.title);
    }

    public static ChannelHeaderItem fromJson(JSONObject json) {
        ChannelHeaderItem item = null;
        if (json != null) {
            try {
                String title = json.optString("title");
                String iconUrl = json.optString("icon");
                String target = json.optString("target_url");
                // A missing is_local reads as 0, so the item opens in the general browser.
                int local = json.optInt("is_local");

                // An empty title or target yields null, which ChannelHeader.parseItems skips; the
                // icon URL may be empty.
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(target)) {
                    item = new ChannelHeaderItem(title, iconUrl, target, local);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    public boolean isLocal() {
        return this.local == 1;
    }
}
