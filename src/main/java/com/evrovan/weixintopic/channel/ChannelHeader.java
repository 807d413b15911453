/*
 * Builds the icon row shown at the top of a channel from a JSON array of item objects. fromJson
 * creates a header only for non-empty text, and parseItems keeps at most four successfully parsed
 * items. isValid then requires three or four kept items. createView places the item views in the
 * inflated LinearLayout with equal weighted spacers between them.
 */
package com.evrovan.weixintopic.channel;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evrovan.ttnews.R;
import com.taltevel.common.util.DensityUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

/*
微信频道顶部配置
*/
public class ChannelHeader implements Serializable {

    public static ChannelHeader fromJson(String json) {
        ChannelHeader header = null;
        if (!TextUtils.isEmpty(json)) {
            header = new ChannelHeader();
            header.parseItems(json);
        }
        return header;
    }

    private ArrayList<ChannelHeaderItem> items = null;

    public View createView(final LayoutInflater inflater) {
        View view = null;

        // Returns null when there is no inflater or no items. With exactly three items the row
        // uses 42dp by 14dp padding; otherwise it uses 24dp by 12dp.
        if (inflater != null && items != null && items.size() != 0) {

            int padding = DensityUtil.dp2px(24.0F);// 默认边距
            int paddingV = DensityUtil.dp2px(12.0F);// 默认边距

            // 3个icon的为大icon
            if (items.size() == 3) {
                padding = DensityUtil.dp2px(42.0F);
                paddingV = DensityUtil.dp2px(14.0F);
            }

            //创建容器
            LinearLayout container = (LinearLayout) inflater.inflate(R.layout.layout_read_list_header, null);
            container.setPadding(padding, paddingV, padding, paddingV);

            //开始循环构建icon
            for (int i = 0, len = items.size(); i < len; i++) {

                View itemView = items.get(i).createView(inflater);

                if (itemView != null) {
                    if (i > 0) {//只有不是第一个前面加上空白
                        View spacer = createSpacer(inflater.getContext());
                        container.addView(spacer);
                    }
                    container.addView(itemView);
                }
            }
            view = container;
        }
        return view;
    }

    private View createSpacer(Context context) {
        View view = new View(context);

        // Width 0 with weight 1 gives every spacer an equal share of the leftover width, so the
        // icons spread evenly across the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                1);
        params.weight = 1;
        view.setLayoutParams(params);
        return view;
    }

    public void parseItems(String json) {
        if (!TextUtils.isEmpty(json)) {

            try {
                JSONArray result = new JSONArray(json);
                int length = result.length();
                //至少3个
                if (length < 3) {//至少为3个，大于4个以后的忽略
                    return;
                }
                //循环提取
                items = new ArrayList<ChannelHeaderItem>();
                for (int i = 0; i < length && i < 4; i++) {
                    ChannelHeaderItem item = ChannelHeaderItem.fromJson(result.getJSONObject(i));
                    if (item != null) {
                        items.add(item);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public boolean isValid() {
        return items != null && (items.size() >= 3 && items.size() <= 4);
    }
}
