/*
 * Keeps a no-more or loading footer under a ListView. The view is inflated once in the
 * constructor, in its no-more state with the spinner hidden. When
 * SystemUtils.supportsDynamicFooter() is false the footer is added to the list at once and then
 * shown or hidden by visibility; otherwise setShowing adds it to the list and removes it.
 * showLoading switches the text and spinner to the loading state and shows the footer.
 */
package com.evrovan.weixintopic.read.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovan.ttnews.R;
import com.taltevel.common.util.SystemUtils;

public class LoadMoreFooter {
    private Context context;
    private View footerView;
    private TextView textView;
    private ProgressBar progressBar;
    private ListView listView;
    private boolean showing = false;

    public LoadMoreFooter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        initViews();
        if (!SystemUtils.supportsDynamicFooter()) {
            this.listView.addFooterView(footerView);
        }
    }

    public void setShowing(boolean isShowing) {
        if (!SystemUtils.supportsDynamicFooter()) {
            footerView.setVisibility(isShowing ? View.VISIBLE : View.GONE);
        } else {
            // The showing flag pairs each add with one remove, so repeated calls with the same
            // value do nothing.
            if (isShowing && !showing) {
                listView.addFooterView(footerView);
                showing = true;
            } else if (!isShowing && showing) {
                listView.removeFooterView(footerView);
                showing = false;
            }
        }

    }

    private void initViews() {
        footerView = LayoutInflater.from(context).inflate(R.layout.view_load_more, null);
        textView = (TextView) footerView.findViewById(R.id.tv_loading_more);
        // The progress bar id comes from the common library's R class, not the app's.
        progressBar = (ProgressBar) footerView.findViewById(com.taltevel.common.R.id.pb_loading);
        textView.setText(context.getString(R.string.weixin_news_no_more));
        progressBar.setVisibility(View.GONE);
    }

    public void showLoading() {
        textView.setText(context.getString(R.string.loading_more));
        progressBar.setVisibility(View.VISIBLE);
        setShowing(true);
    }

    public void setFooterClickable(boolean clickable) {
        footerView.setClickable(clickable);
    }
}
