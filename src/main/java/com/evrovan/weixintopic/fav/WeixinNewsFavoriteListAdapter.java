/*
 * Backs the favourites list. It holds loaded FavoriteNewsItem rows in order and binds each into a
 * one-picture or text-only row chosen by layoutType. Taps go to a reader screen and long presses
 * to an optional listener. Callers append pages with setData, clear with resetData and remove
 * items with deleteData; of these, only setData and deleteData refresh the list view.
 */
package com.evrovan.weixintopic.fav;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.log.Logger;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.base.UrlUtils;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.PicNewsReadActivity;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.target.RecyclingImageView;

import java.util.ArrayList;
import java.util.List;

public class WeixinNewsFavoriteListAdapter extends BaseAdapter {
    private WeixinNewsFavoriteActivity mActivity = null;
    /**
     * Optional; when unset, long presses are not consumed.
     */
    private OnFavoriteNewsItemLongClickListener onFavoriteNewsItemLongClickListener;
    private LayoutInflater mInflater = null;
    private int bigPicWidht;
    private int bigPicHeight;

    private List<FavoriteNewsItem> mNewsFavorItemLists = new ArrayList<FavoriteNewsItem>();

    WeixinNewsFavoriteListAdapter(WeixinNewsFavoriteActivity activity){
        super();
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        initWidth();
    }

    interface OnFavoriteNewsItemLongClickListener {
        boolean onItemLongClick(FavoriteNewsItem newsEntity, int position);
    }

    void setOnFavoriteNewsItemLongClickListener(OnFavoriteNewsItemLongClickListener onFavoriteNewsItemLongClickListener) {
        this.onFavoriteNewsItemLongClickListener = onFavoriteNewsItemLongClickListener;
    }

    /**
     * Sizes the big picture to the screen width minus the side-margin dimension at a 2:1 ratio;
     * e.g. a 1080 px screen with a 60 px dimension gives 1020 by 510, since >> 1 halves.
     */
    private void initWidth() {
        bigPicWidht = (int) (DensityUtil.getScreenWidth()
                - mActivity.getResources().getDimension(R.dimen.read_list_space_left_and_right));
        bigPicHeight = bigPicWidht >> 1;
    }

    /**
     * Clears without notifying, so the list view keeps showing the old rows until a later refresh.
     */
    void resetData() {
        mNewsFavorItemLists.clear();
    }

    /**
     * Appends rather than replaces, so pages accumulate; a null or empty page is ignored and
     * triggers no refresh.
     */
    public void setData(List<FavoriteNewsItem> data) {
        if (!ListUtil.isEmpty(data)) {
            mNewsFavorItemLists.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the first item with the same link, through FavoriteNewsItem.equals, and refreshes
     * even when nothing matched.
     */
    void deleteData(FavoriteNewsItem item){
        if (mNewsFavorItemLists != null && mNewsFavorItemLists.contains(item)) {
            mNewsFavorItemLists.remove(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNewsFavorItemLists == null ? 0 : mNewsFavorItemLists.size();
    }

    @Override
    public FavoriteNewsItem getItem(int arg0) {
        if (mNewsFavorItemLists != null && arg0 >= 0 && arg0 < mNewsFavorItemLists.size()) {
            return mNewsFavorItemLists.get(arg0);
        }
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // The position serves as the id, so ids shift when an item is deleted.
        return arg0;
    }

    /**
     * getType reports the layout the holder was built for, 0 meaning the text-only row.
     */
    class BaseViewHolder {
        TextView titleView;
        TextView sourceView;

        protected int getType() {
            return 0;
        }
    }

    private class OnePicViewHolder extends BaseViewHolder {
        RecyclingImageView imageView;
        ImageView videoIcon;
        TextView timeView;

        @Override
        protected int getType() {
            // Reported for the one-picture row.
            return 1;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FavoriteNewsItem item = getItem(position);

        // Holders only report 0 or 1, so a row is recycled only for items whose layoutType is
        // exactly that value; e.g. a layoutType 2 item always gets a freshly inflated picture row.
        BaseViewHolder holder;
        // Reuse the row only when its holder type matches the item type
        if (convertView == null || ((BaseViewHolder) convertView.getTag()).getType() != item.layoutType) {
            // The listed types get the picture row; every other value, 0 included, gets the
            // text-only row with no image or video icon.
            switch (item.layoutType) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                case 100:
                    convertView = mInflater.inflate(R.layout.activity_weixin_news_favorite_list_item_one_pic, null);
                    holder = new OnePicViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(com.video.R.id.title);
                    holder.sourceView = (TextView) convertView.findViewById(R.id.sourse);
                    OnePicViewHolder oneHolder = (OnePicViewHolder) holder;
                    oneHolder.imageView = (RecyclingImageView) convertView.findViewById(com.video.R.id.image);
                    oneHolder.videoIcon = (ImageView) convertView.findViewById(R.id.video_icon);
                    oneHolder.timeView = (TextView) convertView.findViewById(R.id.times);
                    break;
                default:
                    convertView = mInflater.inflate(R.layout.activity_weixin_news_favorite_list_item_no_pic, null);
                    holder = new BaseViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(com.video.R.id.title);
                    holder.sourceView = (TextView) convertView.findViewById(R.id.source);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }


        // Listeners are set again on each bind because a recycled row would otherwise keep the
        // previous item and position.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consumed when the menu opens, so lifting the finger does not also tap the row.
                return null != onFavoriteNewsItemLongClickListener
                        && onFavoriteNewsItemLongClickListener.onItemLongClick(mNewsFavorItemLists.get(position), position);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewsItemClick(item);
            }
        });

        buildView(holder, item);
        return convertView;
    }

    /**
     * An empty pubSource is overwritten in the item itself with the default source name, so the
     * item keeps that value afterwards. readState 1 greys the title.
     */
    private void buildView(BaseViewHolder holder, FavoriteNewsItem item) {
        holder.titleView.setText(item.title);
        if (TextUtils.isEmpty(item.pubSource)) {
            item.pubSource = "天天新闻";
        }
        holder.sourceView.setText(item.pubSource);
        if (item.readState == 1) {
            holder.titleView.setTextColor(mActivity.getResources().getColor(R.color.text_b0b0b0));
        } else {
            holder.titleView.setTextColor(mActivity.getResources().getColor(R.color.text_4c4c4c));
        }
        if (holder instanceof OnePicViewHolder) {
            OnePicViewHolder oneHolder = (OnePicViewHolder) holder;
            String url;
            try {
                if (item.imageList != null && item.imageList.size() >= 1) {
                    url = item.imageList.get(0);
                    Logger.logDebug("FavoriteEntity -> imgUrl : " + url);
                    // When the URL starts with the configured prefix, String.replace removes every
                    // occurrence of it, not just the leading one. Any exception in this block is
                    // swallowed, so the row still binds.
                    String UrlOrInnerUrl=UrlUtils.getUrlPrefix();
                    ImageLoader.load(url.startsWith(UrlOrInnerUrl)?url.replace(UrlOrInnerUrl, ""):url).placeholder(
                            getDefaultPlaceHolder()).into(oneHolder.imageView);
                }
            } catch (Exception e) {
            }
            // The time view is hidden in both branches; only the video icon depends on videoType
            // 1.
            if (item.videoType == 1) {
                oneHolder.videoIcon.setVisibility(View.VISIBLE);
                oneHolder.timeView.setVisibility(View.GONE);
            } else {
                oneHolder.videoIcon.setVisibility(View.GONE);
                oneHolder.timeView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Layout types 6, 7, 8 and 100 open the picture reader; every other type opens the article
     * reader marked as coming from favourites. A log event is sent after either route.
     */
    private void onNewsItemClick(FavoriteNewsItem entity) {
        switch (entity.layoutType) {
            case 6:
            case 7:
            case 8:
            case 100:
                PicNewsReadActivity.gotoPicNewsReadActivity(mActivity, entity,
                        3);
                break;
            default:
                TTNewsFirstReadActivity.gotoActivity(mActivity, entity, TTNewsFirstReadActivity.FROM_FAVORITE);
                break;
        }

        LogUploader.sendLog("6", "6");
    }

    /**
     * Builds a new flat-colour drawable on each call, shown until the image loads.
     */
    private ColorDrawable getDefaultPlaceHolder() {
        return new ColorDrawable(mActivity.getResources().getColor(com.video.R.color.background_f0f0f0));
    }
}
