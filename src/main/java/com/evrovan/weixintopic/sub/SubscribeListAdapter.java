/*
 * Flattens subscription groups and recommendations into one RecyclerView list of typed rows.
 * showData rebuilds the private items list and notifies the adapter. Each ListItem returns an int
 * view type. onCreateViewHolder inflates a matching holder for that type, and onBindViewHolder
 * casts the item to the holder's generic type and renders it. Clicks go to the OnSubscribeListener
 * set by the owner. The subscribe state of each recommendation row is kept on its RecommendItem,
 * and callbacks change it before redrawing the whole list.
 */
package com.evrovan.weixintopic.sub;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.entity.FeedItem;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.read.view.Callback;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.imagecache.ImageLoadError;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.transform.ImageOptions;
import com.taltevel.common.imagecache.target.RecyclingImageView;

import java.util.ArrayList;
import java.util.List;

public class SubscribeListAdapter extends ListSubNewsBaseAdapter<SubscribeListAdapter.ListItem> {

    /**
     * Used to inflate layouts and read colors, dimensions and strings.
     */
    private Context context;
    /**
     * May be null; every click handler checks it before calling, so clicks before setListener do
     * nothing.
     */
    private OnSubscribeListener listener;

    /**
     * The view type values 0 to 7 returned here must match the switch in onCreateViewHolder,
     * because bind casts each item to the holder's type.
     */
    interface ListItem {
        // view type used by onCreateViewHolder
        int getItemType();
    }

    public interface OnSubscribeListener {
        void onSubNewsClick(SubscribeWithArticles subscribe, NewsEntity news);
        void onMoreClick(boolean isNewsMore, SubscribeWithArticles subscribe);
        void onRecommendSubClick(SubscribeEntity recommend, Callback callback);
        void onRecommendDetailClick(SubscribeEntity recommend, boolean isPlaceHolder);
    }


    /**
     * The flat row list behind every position-based method; only showData changes its contents.
     */
    private List<ListItem> items = new ArrayList<>();

    public SubscribeListAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnSubscribeListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds all rows from scratch. For example, two subscriptions (the first with two news
     * articles, the second with none) and one recommendation give Header, News(isLast=false),
     * News(isLast=true), Footer(isLast=false), Header, Footer(isLast=true), RecommendHeader,
     * Recommend, which is 8 rows.
     */
    public void showData(List<SubscribeWithArticles> subscribeList, List<SubscribeEntity> recommendList) {
        items.clear();
        // A null or empty subscription list gives a single EmptyItem row; recommendations are
        // still added after it.
        if (ListUtil.isEmpty(subscribeList)) {
            items.add(new EmptyItem());
        } else {
            for (int subIndex = 0; subIndex < subscribeList.size(); subIndex++) {
                SubscribeWithArticles subscribe = subscribeList.get(subIndex);
                items.add(new HeaderItem(subscribe));
                // A group with no articles still gets its header and footer rows.
                if (ListUtil.isNotEmpty(subscribe.getArticles())) {
                    for (int newsIndex = 0; newsIndex < subscribe.getArticles().size(); newsIndex++) {
                        FeedItem article = subscribe.getArticles().get(newsIndex);
                        // Feed items that are not NewsEntity are skipped and produce no row.
                        if (article instanceof NewsEntity) {
                            // isLast is measured against the full article list, including entries
                            // skipped by the instanceof check.
                            boolean isLastNews = newsIndex == subscribe.getArticles().size() - 1;
                            items.add(new NewsItem(subscribe, (NewsEntity) article, isLastNews));
                        }
                    }
                }
                // Only the last group's footer has isLast set, which hides that footer's divider.
                boolean isLastSub = subIndex == subscribeList.size() - 1;
                items.add(new FooterItem(subscribe, isLastSub));
            }
        }
        // The recommendation header appears only when at least one recommendation exists.
        if (ListUtil.isNotEmpty(recommendList)) {
            items.add(new RecommendHeaderItem());
            for (SubscribeEntity entity : recommendList) {
                items.add(new RecommendItem(entity));
            }
        }

        // The whole list is redrawn because rows can be inserted or removed anywhere.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row positions themselves, so after showData the same id can point to a
        // different item.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }


    private int getScreenWidth() {
        return DensityUtil.getScreenWidth();
    }

    /**
     * Sets the view's width to expectWidth and scales its height by the given ratio using integer
     * division. For example, 1040 wide with a 664x300 ratio gives 1040*300/664 = 469 pixels high.
     */
    private void setAspectSize(View view, int expectWidth, int originalWidth, int originalHeight) {
        view.getLayoutParams().width = expectWidth;
        view.getLayoutParams().height = expectWidth * originalHeight / originalWidth;
    }

    private void setTitleColor(TextView tv, NewsEntity newsEntity) {
        // A readState of 1 uses the b0b0b0 color resource; any other value uses 333333.
        tv.setTextColor(context.getResources().getColor(newsEntity.readState == 1 ?
                R.color.text_b0b0b0 : R.color.text_333333));
    }

    private void setBackgroundColorRes(View view, int colorRes) {
        view.setBackgroundColor(context.getResources().getColor(colorRes));
    }

    private void setHorizontalMargin(View view, int dimenRes) {
        // Applies the same pixel size to the left and right margins; the view's layout params must
        // be MarginLayoutParams for the cast to work.
        int margin = context.getResources().getDimensionPixelSize(dimenRes);
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin = margin;
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = margin;
    }

    /**
     * The last news row in a group uses the normal divider style, and the other news rows use the
     * inline style; each style sets its own color and margin.
     */
    private void setDividerStyle(View divider, boolean isLast) {
        if (isLast) {
            setNormalDivider(divider);
        } else {
            setInlineDivider(divider);
        }
    }

    private void setInlineDivider(View divider) {
        setBackgroundColorRes(divider, R.color.background_eeeeee);
        setHorizontalMargin(divider, R.dimen.weixin_sublist_divider_inline_marginleft);
    }

    private void setNormalDivider(View divider) {
        setBackgroundColorRes(divider, R.color.background_e0e0e0);
        setHorizontalMargin(divider, R.dimen.weixin_sublist_divider_normal_marginleft);
    }

    /**
     * Makes the view visible before loading, because clearCoverImage may have hidden it when this
     * recycled holder was bound earlier. pic_default03 shows while loading; pic_default04 is
     * registered for the HttpFileNotFound error.
     */
    private void loadCoverImage(RecyclingImageView iv, String iconUrl) {
        iv.setVisibility(View.VISIBLE);
        ImageLoader.load(iconUrl)
                .placeholder(R.drawable.pic_default03)
                .error(R.drawable.pic_default04, ImageLoadError.HttpFileNotFound)
                .options(ImageOptions.create())
                .into(iv);
    }

    /**
     * Hides the view and clears any image still loading into it, so a recycled row does not keep a
     * previous group's icon.
     */
    private void clearCoverImage(RecyclingImageView iv) {
        iv.setVisibility(View.GONE);
        ImageLoader.clear(iv);
    }

    /**
     * A flat background_f0f0f0 color used as the article image placeholder.
     */
    private ColorDrawable createPlaceholder() {
        return new ColorDrawable(context.getResources().getColor(com.video.R.color.background_f0f0f0));
    }


    /**
     * Base class for every row holder; T is the ListItem subclass this holder renders.
     */
    private abstract class ViewHolder<T extends ListItem> extends RecyclerView.ViewHolder {
        final View rootView;

        private ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
        }

        abstract void render(T t);

        final View findView(int id) {
            return rootView.findViewById(id);
        }

        /**
         * The unchecked cast assumes getItemViewType and onCreateViewHolder agree; an item bound
         * to the wrong holder type throws ClassCastException in render.
         */
        final void bind(ListItem item) {
            //noinspection unchecked
            render((T) item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        // Each case must create the holder whose generic type matches the item class returning
        // that view type.
        switch (viewType) {
            case 0:
                View empty = LayoutInflater.from(context).inflate(R.layout.weixin_sublist_adapter_subempty, null);
                holder = new SubEmptyViewHolder(empty);
                break;

            case 1:
                View header = LayoutInflater.from(context).inflate(R.layout.weixin_sublist_adapter_subheader, null);
                holder = new SubNewsHeaderViewHolder(header);
                break;

            case 2:
                View bigPic = LayoutInflater.from(context).inflate(R.layout.weixin_sublist_adapter_subitem_bigpic, null);
                holder = new SubNewsBigPicViewHolder(bigPic);
                break;

            case 3:
                View onePic = LayoutInflater.from(context).inflate(R.layout.weixin_sublist_adapter_subitem_onepic, null);
                holder = new SubNewsOnePicViewHolder(onePic);
                break;

            case 4:
                View noPic = LayoutInflater.from(context).inflate(R.layout.weixin_sublist_adapter_subitem_nopic, null);
                holder = new SubNewsNoPicViewHolder(noPic);
                break;

            case 5:
                View footer = LayoutInflater.from(context).inflate(R.layout.weixin_sublist_adapter_subfooter, null);
                holder = new SubNewsFooterViewHolder(footer);
                break;

            case 6:
                View recHeader = LayoutInflater.from(context).inflate(R.layout.weixin_sublist_adapter_recommend_header, null);
                holder = new SubRecommendHeaderViewHolder(recHeader);
                break;

            // Any unknown view type falls through to the recommendation row holder.
            default:
            case 7:
                View recItem = LayoutInflater.from(context).inflate(R.layout.weixin_sublist_adapter_recommend_item, null);
                holder = new SubRecommendItemViewHolder(recItem);
                break;
        }
        return holder;
    }

    /**
     * Delegates to the holder, which casts the item for its own render method.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).bind(items.get(position));
    }


    private class SubNewsHeaderViewHolder extends ViewHolder<HeaderItem> {
        final RecyclingImageView icon;
        final TextView title;

        private SubNewsHeaderViewHolder(View view) {
            super(view);
            icon = (RecyclingImageView) findView(R.id.weixin_sublist_iv_icon);
            title = (TextView) findView(R.id.weixin_sublist_tv_title);
        }

        @Override
        void render(HeaderItem item) {
            SubscribeWithArticles group = item.group;
            // Only entities of type 2 show an icon, taken from tag.icon; a missing tag passes a
            // null URL to the loader.
            if (group.entity.type == 2) {
                String tag;
                if (group.entity.tag != null) {
                    tag = group.entity.tag.icon;
                } else {
                    tag = null;
                }
                loadCoverImage(icon, tag);
                title.setText(group.entity.name);
            } else {
                clearCoverImage(icon);
                title.setText(group.entity.name);
            }

            // The listener is assigned on every bind, including null for groups without articles.
            // This is needed because holders are recycled and would otherwise keep a listener from
            // an earlier group.
            rootView.setOnClickListener(ListUtil.isNotEmpty(item.group.getArticles()) ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // isNewsMore is true here because this is a group header click.
                        listener.onMoreClick(true, item.group);
                    }
                }
            } : null);
        }
    }

    private class SubNewsBigPicViewHolder extends ViewHolder<NewsItem> {
        RecyclingImageView pic;
        TextView title;
        View divider;

        private SubNewsBigPicViewHolder(View view) {
            super(view);
            pic = (RecyclingImageView) findView(R.id.weixin_sublist_iv_pic);
            title = (TextView) findView(R.id.weixin_sublist_tv_title);
            divider = findView(R.id.weixin_sublist_divider);

            // Sizes the image once when the holder is created: the screen width minus twice the
            // side margin, with height scaled by the 664x300 ratio.
            int screenWidth = getScreenWidth();
            int leftRight = context.getResources().getDimensionPixelSize(R.dimen.weixin_sublist_bitpic_margin_leftright) * 2;
            int expectWidth = screenWidth - leftRight;
            int W = 664;
            int H = 300;
            setAspectSize(pic, expectWidth, W, H);
        }

        @Override
        void render(NewsItem item) {
            // Uses the first image in the article's imageList.
            ImageLoader.load(item.article.imageList.get(0))
                    .placeholder(createPlaceholder())
                    .into(pic);
            title.setText(item.article.title);
            // The big-picture row sets its divider style but does not change the title color for
            // read state.
            setDividerStyle(divider, item.isLast);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSubNewsClick(item.group, item.article);
                    }
                }
            });
        }
    }

    private class SubNewsOnePicViewHolder extends ViewHolder<NewsItem> {
        RecyclingImageView pic;
        TextView title;
        View divider;

        private SubNewsOnePicViewHolder(View view) {
            super(view);
            pic = (RecyclingImageView) findView(R.id.weixin_sublist_iv_pic);
            title = (TextView) findView(R.id.weixin_sublist_tv_title);
            divider = findView(R.id.weixin_sublist_divider);
        }

        @Override
        void render(NewsItem item) {
            ImageLoader.load(item.article.imageList.get(0))
                    .placeholder(createPlaceholder())
                    .into(pic);
            title.setText(item.article.title);
            // Read articles get the lighter title color.
            setTitleColor(title, item.article);
            setDividerStyle(divider, item.isLast);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSubNewsClick(item.group, item.article);
                    }
                }
            });
        }
    }

    private class SubNewsNoPicViewHolder extends ViewHolder<NewsItem> {
        TextView title;
        View divider;

        private SubNewsNoPicViewHolder(View view) {
            super(view);
            title = (TextView) findView(R.id.weixin_sublist_tv_title);
            divider = findView(R.id.weixin_sublist_divider);
        }

        @Override
        void render(NewsItem item) {
            title.setText(item.article.title);
            setTitleColor(title, item.article);
            setDividerStyle(divider, item.isLast);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSubNewsClick(item.group, item.article);
                    }
                }
            });
        }
    }

    private class SubNewsFooterViewHolder extends ViewHolder<FooterItem> {
        View divider;

        private SubNewsFooterViewHolder(View view) {
            super(view);
            divider = findView(R.id.weixin_sublist_divider);
        }

        @Override
        void render(FooterItem item) {
            // Hides the divider after the final subscription group.
            divider.setVisibility(item.isLast ? View.GONE : View.VISIBLE);
        }
    }

    private class SubRecommendHeaderViewHolder extends ViewHolder<RecommendHeaderItem> {
        private SubRecommendHeaderViewHolder(View view) {
            super(view);
        }

        @Override
        void render(RecommendHeaderItem item) {
            // A log is sent every time this row is bound, including each time it scrolls back into
            // view.
            LogUploader.sendLog("3", "9");
        }
    }

    private class SubRecommendItemViewHolder extends ViewHolder<RecommendItem> {
        final RecyclingImageView icon;
        final ImageView pic;
        final TextView title;
        final TextView number;
        final View divider;
        final SubscribeButtonController subscribeButton;

        private SubRecommendItemViewHolder(View view) {
            super(view);
            icon = (RecyclingImageView) findView(R.id.weixin_sublist_iv_icon);
            pic = (ImageView) findView(R.id.weixin_sublist_iv_pic);
            title = (TextView) findView(R.id.weixin_sublist_tv_title);
            number = (TextView) findView(R.id.weixin_sublist_tv_number);
            divider = findView(R.id.weixin_sublist_divider);

            Button tvButton = (Button) findView(R.id.weixin_sublist_btn);
            ProgressBar pbButton = (ProgressBar) findView(R.id.weixin_sublist_pb);
            // The controller takes over the button and progress bar that share this row.
            subscribeButton = new SubscribeButtonController(context, tvButton, pbButton);
        }

        @Override
        void render(RecommendItem item) {
            // The icon is shown only for type 2; for other types it is hidden with
            // clearCoverImage, as in the group header.
            if (item.entity.type == 2) {
                String tag;
                if (item.entity.tag != null) {
                    tag = item.entity.tag.icon;
                } else {
                    tag = null;
                }
                loadCoverImage(icon, tag);
                title.setText(item.entity.name);
            } else {
                clearCoverImage(icon);
                title.setText(item.entity.name);
            }

            // Formats the subscriber count into the weixin_sublist_subnumber string.
            number.setText(context.getString(R.string.weixin_sublist_subnumber, item.entity.subscribeNum));

            // A click on the row body reports isPlaceHolder as true; the button's detail action
            // reports false.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRecommendDetailClick(item.entity, true);
                    }
                }
            });


            // Status lives on the RecommendItem rather than the holder, so the state survives
            // recycling and rebinding.
            subscribeButton.showState(item.status);
            subscribeButton.setListener(new SubscribeButtonController.ButtonActionListener() {
                @Override
                public void onSubscribeClick() {
                    if (listener != null) {
                        // The Callback lets the caller change this row's status later: onShow sets
                        // 2, onHide sets 0 and onReset sets 1.
                        listener.onRecommendSubClick(item.entity, new Callback() {
                            @Override
                            public void onShow() {
                                item.status = 2;
                                // The whole data set is redrawn so that the holder currently
                                // showing this item, which may be a different one after recycling,
                                // picks up the new status.
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onHide() {
                                item.status = 0;
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onReset() {
                                item.status = 1;
                                notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onDetailClick() {
                    if (listener != null) {
                        listener.onRecommendDetailClick(item.entity, false);
                    }
                }
            });

        }
    }

    private class SubEmptyViewHolder extends ViewHolder<EmptyItem> {
        private SubEmptyViewHolder(View view) {
            super(view);
        }

        @Override
        void render(EmptyItem item) {

        }
    }



    /**
     * Shown alone in place of all subscription rows when there are none; its holder renders
     * nothing.
     */
    private class EmptyItem implements ListItem {
        @Override
        public int getItemType() {
            return 0;
        }
    }

    private class HeaderItem implements ListItem {
        final SubscribeWithArticles group;

        private HeaderItem(SubscribeWithArticles group) {
            this.group = group;
        }

        @Override
        public int getItemType() {
            return 1;
        }
    }

    private class NewsItem implements ListItem {
        final SubscribeWithArticles group;
        final NewsEntity article;
        final boolean isLast;

        private NewsItem(SubscribeWithArticles group, NewsEntity article, boolean isLast) {
            this.group = group;
            this.article = article;
            this.isLast = isLast;
        }

        @Override
        public int getItemType() {
            // Maps the article layout to a view type. For example, layoutType 1 gives 3 (one
            // picture), 3 gives 2 (big picture), and any other value, such as 0 or 2, gives 4 (no
            // picture).
            switch (article.layoutType) {
                case 1:
                    return 3; // one picture

                case 3:
                    return 2; // big picture

                default:
                    return 4; // no picture
            }
        }
    }

    /**
     * Closes each subscription group; isLast marks the final group.
     */
    private class FooterItem implements ListItem {
        final SubscribeWithArticles group;
        final boolean isLast;
        private FooterItem(SubscribeWithArticles group, boolean isLast) {
            this.group = group;
            this.isLast = isLast;
        }

        @Override
        public int getItemType() {
            return 5;
        }
    }

    private class RecommendHeaderItem implements ListItem {
        @Override
        public int getItemType() {
            return 6;
        }
    }

    private class RecommendItem implements ListItem {
        final SubscribeEntity entity;
        /**
         * Button state passed to SubscribeButtonController.showState. It starts at 0 and is
         * changed only by the Callback given to onRecommendSubClick.
         */
        int status;

        private RecommendItem(SubscribeEntity entity) {
            this.entity = entity;
            this.status = 0;
        }

        @Override
        public int getItemType() {
            return 7;
        }
    }

}
