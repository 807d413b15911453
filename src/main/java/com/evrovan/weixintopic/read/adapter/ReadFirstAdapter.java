/*
 * Backs a RecyclerView article page: row 0 is the article's web view or video player, and below it
 * come an optional share row, recommended articles and channels, comments and, on non-video pages,
 * a trailing placeholder row. The caller moves the page through states: the constructor builds the
 * first rows, showLoading or showFailed swaps in a loading or failed row, setRecommendData builds
 * the full list, and addComment and addComments insert comments into it later. Each row is a
 * BaseItem whose view type picks a holder in onCreateViewHolder, and the holders forward clicks to
 * the ReadFirstListener. Every whole-list swap goes through refresh, which waits while the
 * RecyclerView is laying out or scrolling and keeps row 0 out of the change notifications.
 */
package com.evrovan.weixintopic.read.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.evrovan.log.ViewUtils;
import com.evrovan.share.LoginHelper;
import com.evrovan.share.ShareInfo;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.CardImageSizer;
import com.evrovan.weixintopic.read.entity.CommentEntity;
import com.evrovan.weixintopic.read.entity.CommentRecord;
import com.evrovan.weixintopic.read.view.Callback;
import com.evrovan.weixintopic.read.view.FailedView;
import com.evrovan.weixintopic.read.view.ReadFirstWebView;
import com.evrovan.weixintopic.read.view.WebRecyclerView;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.target.RecyclingImageView;
import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ReadFirstAdapter extends AbsCommentAdapter {

    /**
     * Dereferenced by refresh, setupWebView and PlaceHolder, so those paths need a non-null view
     * even though construction accepts null.
     */
    private final
    @Nullable
    WebRecyclerView recyclerView;
    private final ReadFirstListener listener;
    private final Context context;
    private boolean showRecommendArticle;
    private boolean showRecommendChannel;
    private boolean showShare;
    private boolean showComments;
    private List<BaseItem> items;
    /**
     * Index of the first comment slot, just below the comments header. It is -1 until
     * setRecommendData runs with showComments set, and addComment inserts new comments at this
     * index.
     */
    private int commentHeaderPosition = -1;

    private com.evrovan.weixintopic.read.entity.NewsEntity article;
    /**
     * Index of the "no comments" row while it is shown, otherwise -1. addComment uses it to remove
     * that row before the first comment goes in.
     */
    private int commentEmptyPosition = -1;

    /**
     * Builds only the rows that do not depend on loaded data. A video article gets just the video
     * player row. Any other article gets the web view, then the share row if showShare is set,
     * then the placeholder. Later list swaps rely on this order: index 0 is the top row, index 1
     * is the share row when present, and the placeholder comes last.
     */
    public ReadFirstAdapter(Context context, @Nullable WebRecyclerView recyclerView, com.evrovan.weixintopic.read.entity.NewsEntity article, boolean showRecommendArticle,
                            boolean showRecommendChannel, boolean showShare, boolean showComments, ReadFirstAdapter.ReadFirstListener listener) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.listener = listener;
        this.article = article;
        this.showRecommendArticle = showRecommendArticle;
        this.showRecommendChannel = showRecommendChannel;
        this.showShare = showShare;
        this.showComments = showComments;

        items = new ArrayList<>();
        if (article.isVideo()) {
            items.add(new VideoPlayerItem(article));
        } else {
            items.add(new WebViewItem());
            if (showShare)
                items.add(new ShareItem());
            items.add(new PlaceItem());
        }
    }

    /**
     * Keeps the top row, the share row and the placeholder from the current list and puts an
     * optional recommend header and a loading row between them. For example, a non-video page with
     * share enabled goes from web, share, place to web, share, header, loading, place.
     */
    public void showLoading() {
        List<BaseItem> oldItems = items;
        List<BaseItem> items = new ArrayList<>();
        items.add(oldItems.get(0)); // web view or video player
        // The size check skips index 1 when the list holds only its top row, as it does on a video
        // page.
        if (showShare && !article.isVideo() && oldItems.size() > 1) items.add(oldItems.get(1)); // share
        if (showRecommendArticle) items.add(new HeaderItem(context.getString(R.string.weixin_read_recommend_article)));
        items.add(new LoadingItem());
        // Reuses the last old row as the placeholder, so the same PlaceItem instance carries over
        // from the constructor.
        if (!article.isVideo() && oldItems.size() > 1) items.add(oldItems.get(oldItems.size() - 1)); // placeholder
        refresh(oldItems, items);
    }

    /**
     * Same shape as showLoading, with a failed row in place of the loading row.
     */
    public void showFailed() {
        // Same guards as showLoading: index 0 is always copied, and indexes 1 and last only when
        // the old list has more than one row.
        List<BaseItem> oldItems = items;
        List<BaseItem> items = new ArrayList<>();
        items.add(oldItems.get(0)); // web view or video player
        if (showShare && !article.isVideo() && oldItems.size() > 1) items.add(oldItems.get(1)); // share
        if (showRecommendArticle) items.add(new HeaderItem(context.getString(R.string.weixin_read_recommend_article)));
        items.add(new FailedItem());
        if (!article.isVideo() && oldItems.size() > 1) items.add(oldItems.get(oldItems.size() - 1)); // placeholder
        refresh(oldItems, items);
    }

    /**
     * True once setRecommendData has run. No shown code sets it back to false.
     */
    public boolean isLoaded() {
        return loaded;
    }

    private boolean loaded = false;

    /**
     * Rebuilds the whole list from loaded data in a fixed order: top row, share, recommended
     * articles, recommended channels, comments, placeholder. A section with a false flag or an
     * empty list is left out entirely, header included.
     */
    public void setRecommendData(List<com.evrovan.weixintopic.read.entity.NewsEntity> articles, List<com.evrovan.weixintopic.read.entity.SubscribeEntity> channels,
                                 List<CommentRecord> commentList) {
        loaded = true;

        List<BaseItem> oldItems = items;
        List<BaseItem> items = new ArrayList<>();
        items.add(oldItems.get(0));  // web view or video player
        // Copies index 1 as the share row, which sits there whenever showShare is set on a
        // non-video page.
        if (showShare && !article.isVideo()) items.add(oldItems.get(1)); // share

        // Each NewsItem is told whether it is last in its section so the holder can set the
        // divider for it. For example, with three articles only the item at i == 2 gets isLast
        // true.
        if (showRecommendArticle && ListUtil.isNotEmpty(articles)) {
            items.add(new HeaderItem(context.getString(R.string.weixin_read_recommend_article)));
            for (int i = 0; i < articles.size(); i++) {
                items.add(new NewsItem(articles.get(i), i == articles.size() - 1));
            }
        }

        if (showRecommendChannel && ListUtil.isNotEmpty(channels)) {
            items.add(new HeaderItem(context.getString(R.string.weixin_read_recommend_channel)));
            for (int i = 0; i < channels.size(); i++) {
                items.add(new SubWordItem(channels.get(i), i == channels.size() - 1));
            }
        }

        // The comments header is added whenever showComments is set, even when commentList is
        // empty. In that case the empty row takes the slot right below the header.
        if (showComments) {
            items.add(new HeaderItem(context.getString(R.string.weixin_read_recommend_comments)));
            // Recorded before any comment row is added, so it points at the first slot under the
            // header. For example, with rows web, share and header, this index is 3.
            commentHeaderPosition = items.size();
            // A non-empty list is followed by a load-more row, which addComments later uses as its
            // insertion anchor. An empty list gets no load-more row, so addComments inserts
            // nothing until the list is rebuilt.
            if (ListUtil.isNotEmpty(commentList)) {
                for (int i = 0; i < commentList.size(); i++)
                    items.add(new CommentItem(commentList.get(i)));
                items.add(new LoadingMoreItem());
            } else {
                // Equals commentHeaderPosition here, since both are taken from the same
                // items.size() before the empty row goes in.
                commentEmptyPosition = items.size();
                items.add(new CommentEmptyItem());
            }
        }

        // Searches for the placeholder by type rather than taking the last old row, because after
        // an earlier setRecommendData the last row may be a comment or load-more row.
        if (!article.isVideo()) {
            PlaceItem placeItem = findPlaceItem(oldItems);
            if (placeItem != null) items.add(placeItem);
        }

        refresh(oldItems, items);
    }

    /**
     * Returns the first PlaceItem in the old list, or null when the list is null, empty, or has no
     * such row, as on a video page.
     */
    private PlaceItem findPlaceItem(List<BaseItem> oldItems) {
        if (oldItems != null && oldItems.size() > 0) {
            for (BaseItem baseItem : oldItems) {
                if (baseItem instanceof PlaceItem) {
                    return (PlaceItem)baseItem;
                }
            }
        }

        return null;
    }

    /**
     * Needs setRecommendData to have run with showComments set: while commentHeaderPosition is -1,
     * the insert below gets a negative index.
     */
    public void addComment(long commentId, String content, long topicId) {
        // 首次评论时，移除"暂无评论"
        if (commentEmptyPosition != -1) {
            items.remove(commentEmptyPosition);
            notifyItemRemoved(commentEmptyPosition);
            commentEmptyPosition = -1;
        }

        ShareInfo user = LoginHelper.getInstance().getUserInfo();
        // Without a login or user info the method returns here and adds no comment, after the
        // empty-row step above has already run.
        if (!LoginHelper.getInstance().isWeixinLogin() || user == null) return; // 必须登陆后才能评论
        String nickname = user.getNickname();
        String icon = user.getAvatar();
        CommentRecord comment = new CommentRecord(commentId, System.currentTimeMillis(), content, nickname, icon, topicId);

        // Inserting at the first slot puts the new comment above all earlier ones, and the
        // timestamp is the local clock at the moment of the call.
        items.add(commentHeaderPosition, new CommentItem(comment));
        commentEmptyPosition = -1;
        notifyItemInserted(commentHeaderPosition);
    }

    /**
     * Inserts the loaded comments just before the last row with view type VIEW_LOAD_MORE, so that row stays
     * below them. Nothing is inserted when no such row exists. An empty list inserts a zero-length
     * range.
     */
    public void addComments(List<CommentEntity> commentItems) {
        // Maps each CommentEntity to a CommentRecord carrying like count and like state, and
        // converts content with toString, before any index is looked up.
        List<BaseItem> comments = new ArrayList<>(commentItems.size());
        for (CommentEntity entity : commentItems) {
            CommentRecord comment = new CommentRecord(entity.getId(), entity.publishDate, entity.content.toString(),
                    entity.getUserName(), entity.userIcon, entity.likeNum, entity.hasDoLike, entity.topicId);
            comments.add(new CommentItem(comment));
        }

        int index = findLoadMoreIndex();
        if (index != -1) {
            items.addAll(index, comments);
            notifyItemRangeInserted(index, comments.size());
        }
    }

    /**
     * Scans from the end, so it finds the last VIEW_LOAD_MORE row. Returns -1 when there is none.
     */
    private int findLoadMoreIndex() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getViewType() == VIEW_LOAD_MORE) {
               return i;
            }
        }
        return -1;
    }

    /**
     * Swaps in a new row list and tells the RecyclerView that every row after index 0 was
     * replaced. Row 0 gets no notification, so its holder is not rebound.
     */
    private void refresh(final List<BaseItem> oldItems, final List<BaseItem> items) {
        // RecyclerView forbids adapter changes during layout, and a swap mid-scroll would move
        // rows under the finger. In either case the same lists are re-posted to the main looper
        // and checked again, as often as it takes.
        if (recyclerView.isComputingLayout() || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refresh(oldItems, items);
                }
            });
        } else if (recyclerView.isAttachedToWindow()){
            // The swap runs only while the view is attached. A detached view keeps the old list,
            // and the update is dropped rather than retried.
            ReadFirstAdapter.this.items = items;

            // Counts use the old size for the removal and the new size for the insert. For
            // example, 3 old rows and 7 new rows give remove(1, 2) then insert(1, 6).
            notifyItemRangeRemoved(1, oldItems.size() - 1);
            notifyItemRangeInserted(1, ReadFirstAdapter.this.items.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each row reports its own view type, and onCreateViewHolder maps that value back to a
        // holder class.
        return items.get(position).getViewType();
    }

    /**
     * True when the row at position has view type VIEW_LOAD_MORE.
     */
    public boolean isLoadingMoreRow(int position) {
        int itemViewType = getItemViewType(position);
        return itemViewType == VIEW_LOAD_MORE;
    }

    /**
     * Finds the comments header by comparing its title with the comments string resource, so any
     * HeaderItem with that exact title matches. Returns -1 when comments are off or no data has
     * been loaded.
     */
    public int findCommentsHeaderIndex() {
        for (int i = 0; i < items.size(); i++) {
            BaseItem item = items.get(i);
            if (item instanceof HeaderItem && context.getString(R.string.weixin_read_recommend_comments).equals(((HeaderItem)item).title)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Each case matches the getViewType value of one inner item class. For example, -5 is
     * LoadingItem and -11 is VideoPlayerItem.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;

        switch (viewType) {
            case VIEW_HEADER:
                holder = new HeaderHolder(inflateItem(parent, R.layout.weixinread_item_relative_header));
                break;

            // Covers the non-video NewsItem type 2, and also any type no case lists. Those all get
            // the news layout with three images.
            default:
                holder = new MorePicHolder(inflateItem(parent, R.layout.weixinread_item_relative_news));
                break;

            case -5:
                // inflateItem passes a null parent, so the root's XML layout parameters are
                // dropped. Rows that must span the list width set full-width parameters here by
                // hand.
                View loading = inflateItem(parent, R.layout.weixinread_item_loading);
                loading.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new LoadingHolder(loading);
                break;

            case -6:
                View failed = inflateItem(parent, R.layout.weixinread_item_failed);
                failed.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new FailedHolder(failed);
                break;

            case -3:
                holder = new PlaceHolder(inflateItem(parent, R.layout.weixinread_item_placeholder));
                break;

            case -1:
                holder = new WebViewHolder(inflateItem(parent, R.layout.weixinread_item_webview));
                break;

            case -10:
                View share = inflateItem(parent, R.layout.weixinread_item_share);
                share.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ShareHolder(share);
                break;

            case VIEW_COMMENT:
                holder = new CommentHolder(inflateItem(parent, R.layout.weixinread_item_comment));
                break;

            case VIEW_LOAD_MORE:
                holder = new LoadingMoreHolder(inflateItem(parent, R.layout.view_load_more));
                break;

            case -4:
                holder = new SubWordHolder(inflateItem(parent, R.layout.weixinread_item_subword));
                break;

            case -8:
                View empty = inflateItem(parent, R.layout.weixinread_item_comment_empty);
                empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new CommentEmptyHolder(empty);
                break;

            case -9:
                View morables = inflateItem(parent, R.layout.weixinread_item_comment_more);
                morables.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new CommentMoreHolder(morables);
                break;

            case -11:
                holder = new VideoPlayerHolder(inflateItem(parent, R.layout.weixinread_item_videoplayer));
                break;

            case -12:
                holder = new VideoRelativeHolder(inflateItem(parent, R.layout.weixinread_item_relative_video));
                break;
        }

        return holder;
    }

    /**
     * Inflates without attaching to a parent. RecyclerView adds the view itself, but the layout's
     * root layout_width and layout_height are ignored.
     */
    private View inflateItem(ViewGroup parent, @LayoutRes int layoutId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The item at this position goes to the holder's bindItem, which works on the item type
        // the holder was created for.
        holder.bindItem(items.get(position), position);
    }

    /**
     * Runs once per WebViewHolder, when the holder is created. It turns off overscroll and
     * scrollbars, sizes the web view to a full page, registers it with the RecyclerView, and then
     * hands it to the listener.
     */
    private void setupWebView(ReadFirstWebView webView) {
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // The height is set before setWebView and before the listener sees the view, so both
        // receive a web view that already has its page height.
        recyclerView.adjustHeightToFullPage(webView);
        recyclerView.setWebView(webView);

        if (listener != null) {
            listener.onWebViewCreated(webView);
        }
    }

    @Override
    public LoadMoreListener getLoadMoreListener() {
        return listener;
    }

    private class CommentEmptyItem extends BaseItem {
        @Override
        int getViewType() {
            return -8;
        }
    }

    private class CommentMoreItem extends BaseItem {
        @Override
        int getViewType() {
            return -9;
        }
    }

    private class WebViewItem extends BaseItem {
        @Override
        int getViewType() {
            return -1;
        }
    }

    /**
     * Holds the article entity, so the player row can bind the cover, title, source and play count
     * from it.
     */
    private class VideoPlayerItem extends BaseItem {
        final com.evrovan.weixintopic.read.entity.NewsEntity entity;

        private VideoPlayerItem(com.evrovan.weixintopic.read.entity.NewsEntity entity) {
            this.entity = entity;
        }

        @Override
        int getViewType() {
            return -11;
        }
    }

    private class NewsItem extends BaseItem {
        final com.evrovan.weixintopic.read.entity.NewsEntity article;
        final boolean isLast;

        private NewsItem(com.evrovan.weixintopic.read.entity.NewsEntity article, boolean isLast) {
            this.article = article;
            this.isLast = isLast;
        }

        // the layout follows the page's own article, not this item
        @Override
        int getViewType() {
            // For example, on a video page every recommended item maps to -12 and so to
            // VideoRelativeHolder. On any other page it maps to 2, which falls to the default
            // MorePicHolder branch.
            if (ReadFirstAdapter.this.article.isVideo()) {
                return -12;
            } else {
                return 2;
            }
        }
    }

    /**
     * A recommended channel row. Its state chooses among the subscribe button, a progress spinner
     * and a go-to-detail button when the row is bound.
     */
    private class SubWordItem extends BaseItem {
        final com.evrovan.weixintopic.read.entity.SubscribeEntity channel;
        // 1: can subscribe, 2: subscribing, 3: subscribed
        int state;
        boolean isLast;

        private SubWordItem(com.evrovan.weixintopic.read.entity.SubscribeEntity channel, boolean isLast) {
            this.channel = channel;
            // The start state comes from the entity's subscribed flag: subscribed maps to 3 and
            // anything else to 1.
            this.state = channel.isSubscribedFlag() ? 3 : 1;
            this.isLast = isLast;
        }

        @Override
        int getViewType() {
            return -4;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * The trailing row on non-video pages. The same instance is carried from the constructor
     * through every list swap.
     */
    private class PlaceItem extends BaseItem {
        @Override
        int getViewType() {
            return -3;
        }
    }

    private class ShareItem extends BaseItem {
        @Override
        int getViewType() {
            return -10;
        }
    }

    private class LoadingItem extends BaseItem {
        @Override
        int getViewType() {
            return -5;
        }
    }

    private class FailedItem extends BaseItem {
        @Override
        int getViewType() {
            return -6;
        }
    }

    /**
     * A compact recommendation row used on video pages. It shows one image, source, count, and a
     * duration when the item is a video.
     */
    private class VideoRelativeHolder extends ViewHolder<NewsItem> {
        final TextView title;
        final TextView source;
        final TextView number;
        final TextView time;
        final RecyclingImageView image;

        public VideoRelativeHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.tv_weixinread_item_title);
            source = (TextView) itemView.findViewById(R.id.tv_weixinread_item_source);
            number = (TextView) itemView.findViewById(R.id.tv_weixinread_item_number);
            time = (TextView) itemView.findViewById(R.id.tv_weixinread_item_time);
            image = (RecyclingImageView) itemView.findViewById(R.id.im_image);
        }

        /**
         * The click handler captures the bind-time position, so a row that later moves without a
         * rebind reports its old position.
         */
        @Override
        void bind(final NewsItem item, final int position) {
            final com.evrovan.weixintopic.read.entity.NewsEntity news = item.article;

            title.setText(news.getTitle());
            // Items with readState 1 get the lighter grey title color.
            title.setTextColor(context.getResources().getColor(news.readState == 1 ? R.color.text_b0b0b0 : R.color.text_383838));
            source.setText(getSourceText(news));

            ImageLoader.load(ListUtil.get(news.imageList, 0))
                    .placeholder(placeholderCover())
                    .into(image);

            // Video items show a play count and a visible duration. Other items show a read count
            // and hide the duration so a recycled view does not keep an old value.
            if (news.isVideo()) {
                number.setText(formatPlayCount(news));
                time.setVisibility(View.VISIBLE);
                time.setText(news.videoTime);
            } else {
                number.setText(formatReadCount(news));
                time.setVisibility(View.GONE);
            }

            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNewsClicked(news, position);
                    }
                }
            });
        }
    }

    /**
     * A recommendation row with a title, three images, read count and source. Each image is sized
     * by CardImageSizer once, in the constructor.
     */
    private class MorePicHolder extends ViewHolder<NewsItem> {
        final TextView title;
        final RecyclingImageView image1;
        final RecyclingImageView image2;
        final RecyclingImageView image3;
        final TextView readNum;
        final TextView source;
        final View divider;

        public MorePicHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            image1 = (RecyclingImageView) itemView.findViewById(R.id.im_image1);
            image2 = (RecyclingImageView) itemView.findViewById(R.id.im_image2);
            image3 = (RecyclingImageView) itemView.findViewById(R.id.im_image3);
            readNum = (TextView) itemView.findViewById(R.id.tv_read_num);
            source = (TextView) itemView.findViewById(R.id.tv_source);
            divider = itemView.findViewById(R.id.divider);

            CardImageSizer.applyCardImageSize(image1);
            CardImageSizer.applyCardImageSize(image2);
            CardImageSizer.applyCardImageSize(image3);
        }

        @Override
        void bind(final NewsItem item, final int position) {
            final com.evrovan.weixintopic.read.entity.NewsEntity news = item.article;

            title.setText(news.title);
            title.setTextColor(context.getResources().getColor(news.readState == 1 ? R.color.text_b0b0b0 : R.color.text_383838));
            readNum.setText(formatReadCount(news));
            source.setText(TextUtils.isEmpty(news.pubSource) ? context.getResources().getString(R.string.weixin_read_unknown) : news.pubSource);

            // ListUtil.get reads indexes 0, 1 and 2 of the image list. When an index has no image,
            // the load still runs and the placeholder color covers that slot.
            ImageLoader.load(ListUtil.get(news.imageList, 0))
                    .placeholder(placeholderCover())
                    .into(image1);
            ImageLoader.load(ListUtil.get(news.imageList, 1))
                    .placeholder(placeholderCover())
                    .into(image2);
            ImageLoader.load(ListUtil.get(news.imageList, 2))
                    .placeholder(placeholderCover())
                    .into(image3);
            // The divider depends on whether this item is last in its section, so the last article
            // row is drawn differently from the rows above it.
            ViewUtils.setInvisible(divider, !item.isLast);

            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNewsClicked(news, position);
                    }
                }
            });
        }
    }

    /**
     * The "see more" text forwards to onMoreCommentsClicked. The row has no data to bind.
     */
    private class CommentMoreHolder extends ViewHolder<CommentMoreItem> {
        public CommentMoreHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.see_more_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onMoreCommentsClicked();
                }
            });
        }

        @Override
        void bind(CommentMoreItem item, int position) {

        }
    }

    /**
     * A tap on the empty-state image forwards to onEmptyCommentClicked.
     */
    private class CommentEmptyHolder extends ViewHolder<CommentEmptyItem> {
        public CommentEmptyHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.empty_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener !=null)
                        listener.onEmptyCommentClicked();
                }
            });
        }

        @Override
        void bind(CommentEmptyItem item, int position) {

        }
    }

    /**
     * Its constructor configures the web view through setupWebView, so that work happens only when
     * the holder is created. bind does nothing.
     */
    public class WebViewHolder extends ViewHolder<WebViewItem> {
        final ReadFirstWebView webView;

        private WebViewHolder(View itemView) {
            super(itemView);
            webView = (ReadFirstWebView) itemView.findViewById(R.id.webview);
            setupWebView(webView);
        }

        @Override
        void bind(WebViewItem item, int position) {

        }
    }

    /**
     * The video row. The listener receives the player container and pause icon once, at creation,
     * and again on each cover click.
     */
    private class VideoPlayerHolder extends ViewHolder<VideoPlayerItem> {
        final FrameLayout container;
        final RecyclingImageView cover;
        final TextView title;
        final TextView subtitle;
        final TextView playCount;
        final ImageView pauseIcon;

        public VideoPlayerHolder(View view) {
            super(view);
            container = (FrameLayout) view.findViewById(com.video.R.id.fl_video_container);
            cover = (RecyclingImageView) view.findViewById(R.id.iv_weixinread_item_video);
            title = (TextView) view.findViewById(R.id.tv_weixinread_item_video_title);
            subtitle = (TextView) view.findViewById(R.id.tv_weixinread_item_video_subtitle);
            playCount = (TextView) view.findViewById(R.id.tv_weixinread_item_video_playcount);
            pauseIcon = (ImageView) view.findViewById(R.id.iv_weixinread_item_video_pause_state);

            // Called from the constructor rather than from bind, so the listener hears about each
            // new holder once.
            if (listener != null) {
                listener.onVideoCreated(container, pauseIcon);
            }
        }

        @Override
        void bind(VideoPlayerItem item, int position) {
            final com.evrovan.weixintopic.read.entity.NewsEntity entity = item.entity;
            // The cover loads only when the image list has an entry. Otherwise the recycled cover
            // view keeps whatever image it last held.
            if (ListUtil.isNotEmpty(entity.imageList) && entity.imageList.size() > 0) {
                ImageLoader.load(entity.imageList.get(0))
                        .placeholder(placeholderCover())
                        .into(cover);
            }
            title.setText(entity.getTitle());
            subtitle.setText(getSourceText(entity));
            playCount.setText(formatPlayCount(entity));

            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onVideoClicked(container, pauseIcon);
                    }
                }
            });
        }
    }


    /**
     * One listener serves all five share buttons and turns the button's view id into a fixed
     * channel label.
     */
    private class ShareHolder extends ViewHolder<ShareItem> {

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    String hit = null;
                    // An id that no case matches leaves hit null, and the listener is still called
                    // with that null.
                    switch (v.getId()) {
                        case R.id.weixin:
                            hit = "微信";
                            break;
                        case R.id.weixin_friends:
                            hit = "朋友圈";
                            break;
                        case R.id.qq:
                            hit = "QQ";
                            break;
                        case R.id.qzone:
                            hit = "QQ空间";
                            break;
                        case R.id.weibo:
                            hit = "新浪微博";
                            break;
                    }
                    listener.onShareClicked(hit);
                }
            }
        };

        private ShareHolder(View itemView) {
            super(itemView);

            itemView.findViewById(R.id.weixin_friends).setOnClickListener(clickListener);
            itemView.findViewById(R.id.weixin).setOnClickListener(clickListener);
            itemView.findViewById(R.id.qq).setOnClickListener(clickListener);
            itemView.findViewById(R.id.qzone).setOnClickListener(clickListener);
            itemView.findViewById(R.id.weibo).setOnClickListener(clickListener);
        }


        @Override
        void bind(ShareItem item, int position) {

        }
    }

    /**
     * The placeholder view is sized to a full page by the RecyclerView when the holder is created.
     * bind does nothing.
     */
    private class PlaceHolder extends ViewHolder<PlaceItem> {
        public PlaceHolder(View itemView) {
            super(itemView);
            View place = itemView.findViewById(R.id.placeholder);
            recyclerView.adjustHeightToFullPage(place);
        }

        @Override
        void bind(PlaceItem item, int position) {

        }
    }

    private class LoadingHolder extends ViewHolder<LoadingItem> {
        public LoadingHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(LoadingItem item, int position) {

        }
    }

    /**
     * Shows the network-error style and sends taps on the refresh button to onRetryClicked.
     */
    private class FailedHolder extends ViewHolder<FailedItem> {
        FailedView failedView;

        public FailedHolder(View itemView) {
            super(itemView);
            failedView = (FailedView) itemView.findViewById(R.id.failed_view);
        }

        /**
         * The style and click handler are set again on every bind, which replaces the previous
         * handler on the same button.
         */
        @Override
        void bind(FailedItem item, int position) {
            failedView.setNetErrorStyle();
            failedView.findViewById(R.id.error_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRetryClicked();
                    }
                }
            });
        }
    }

    /**
     * A recommended channel row with title, subscriber count, and a button that changes with
     * SubWordItem.state.
     */
    private class SubWordHolder extends ViewHolder<SubWordItem> {
        final TextView title;
        final TextView number;
        final TextView sub;
        final ProgressBar progress;
        final View divider;

        public SubWordHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.weixinread_item_subword_title);
            number = (TextView) itemView.findViewById(R.id.weixinread_item_subword_number);
            sub = (TextView) itemView.findViewById(R.id.weixinread_item_subword_sub);
            progress = (ProgressBar) itemView.findViewById(R.id.weixinread_item_subword_pb);
            divider = itemView.findViewById(R.id.divider);
        }

        @Override
        void bind(final SubWordItem item, final int position) {
            title.setText(trimTitle(item));
            number.setText(context.getString(R.string.weixin_sublist_subnumber,
                    item.channel.subscribeNum));

            // A state other than 1, 2 or 3 matches no case, so the button and spinner keep
            // whatever a recycled view last showed.
            switch (item.state) {
                case 1:
                    bindSubscribe(item);
                    break;

                case 2:
                    showProgress();
                    break;

                case 3:
                    bindGotoDetail(item);
                    break;
            }

            // A tap anywhere on the row opens the channel with enterDetail true, whatever the
            // button state.
            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSubWordClicked(item.channel, true);
                    }
                }
            });

            ViewUtils.setInvisible(divider, !item.isLast);
        }

        /**
         * Shortens names longer than 10 characters to their first 10 plus "...". For example, a
         * 12-character name becomes 10 characters followed by "...". Null, empty and short names
         * are returned unchanged.
         */
        private String trimTitle(SubWordItem item) {
            String name = item.channel.name;
            if (!TextUtils.isEmpty(name)) {
                if (name.length() > 10) {
                    name = name.substring(0, 10) + "...";
                }
            }

            return name;
        }

        /**
         * State 1: shows the subscribe button and hides the spinner, then hands the listener a
         * callback that moves the item between states and rebinds its row.
         */
        private void bindSubscribe(final SubWordItem item) {
            sub.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);

            sub.setText(R.string.weixin_read_subscribe_add);
            sub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // onShow moves to 2 (spinner), onHide goes back to 1 (subscribe), and
                        // onReset moves to 3 (subscribed, go to detail).
                        listener.onSubscribeClicked(item.channel, new Callback() {
                            @Override
                            public void onShow() {
                                item.state = 2;
                                refreshItem(item);
                            }

                            @Override
                            public void onHide() {
                                item.state = 1;
                                refreshItem(item);
                            }

                            @Override
                            public void onReset() {
                                item.state = 3;
                                refreshItem(item);
                            }

                            private void refreshItem(SubWordItem item) {
                                // The row index is looked up at callback time because a list swap
                                // may have moved the item since binding. If the item is no longer
                                // in the list, no row is notified.
                                final int position = ReadFirstAdapter.this.items.indexOf(item);
                                if (position != -1)
                                    notifyItemChanged(position);
                            }
                        });
                    }
                }
            });

            sub.setTextColor(context.getResources().getColor(R.color.text_ff7b69));
            // The button goes darker while pressed and returns to its normal color on release or
            // cancel. Returning false leaves the event unconsumed, so the click listener still
            // fires.
            sub.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            sub.setTextColor(context.getResources().getColor(R.color.text_fb4b33));
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            sub.setTextColor(context.getResources().getColor(R.color.text_ff7b69));
                            break;
                    }

                    return false;
                }
            });
        }

        /**
         * State 2: the spinner replaces the button while a subscribe request is in flight.
         */
        private void showProgress() {
            sub.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }

        /**
         * State 3: the button opens the channel with enterDetail false and uses grey colors in
         * place of the subscribe colors.
         */
        private void bindGotoDetail(final SubWordItem item) {
            sub.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);

            sub.setText(R.string.weixin_read_goto_detail);
            sub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSubWordClicked(item.channel, false);
                    }
                }
            });

            sub.setTextColor(context.getResources().getColor(R.color.text_b2b2b2));
            sub.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            sub.setTextColor(context.getResources().getColor(R.color.text_999999));
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            sub.setTextColor(context.getResources().getColor(R.color.text_b2b2b2));
                            break;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Counts of 100000 or more are shown in units of ten thousand, using integer division. For
     * example, 123456 gives 12 with the "w+" suffix, while 5000 is shown as 5000.
     */
    @NonNull
    private String formatPlayCount(com.evrovan.weixintopic.read.entity.NewsEntity news) {
        if (news.readNum >= 100000) {
            return news.readNum / 10000 + "w+次播放";
        } else {
            return news.readNum + "次播放";
        }
    }

    /**
     * Counts of 100000 or more use a fixed string. Counts of 2000 or more are formatted as they
     * are.
     */
    @NonNull
    private String formatReadCount(com.evrovan.weixintopic.read.entity.NewsEntity news) {
        final String readNum;
        if (news.readNum >= 100000) {
            readNum = context.getString(R.string.weixin_read_num_wan);
        } else if (news.readNum < 2000) {
            // nextInt(1800) + 200 gives a value from 200 to 1999, which is written back into the
            // entity. That value is still under 2000, so the next call draws a new one.
            news.readNum = new Random().nextInt(1800) + 200;
            readNum = context.getString(R.string.weixin_read_num, news.readNum);
        } else {
            readNum = context.getString(R.string.weixin_read_num, news.readNum);
        }
        return readNum;
    }

    /**
     * An empty or null source becomes a fixed fallback label. MorePicHolder uses a string resource
     * for the same case instead.
     */
    @NonNull
    private String getSourceText(com.evrovan.weixintopic.read.entity.NewsEntity news) {
        final String source;
        if (TextUtils.isEmpty(news.pubSource)) {
            source = "未知";
        } else {
            source = news.pubSource;
        }
        return source;
    }

    /**
     * Returns a new drawable on each call, so every image load gets its own placeholder instance.
     */
    private ColorDrawable placeholderCover() {
        return new ColorDrawable(context.getResources().getColor(com.video.R.color.background_f0f0f0));
    }

    /**
     * All user actions and view-creation events leave the adapter through these callbacks. Each
     * call site checks that the listener is not null.
     */
    public interface ReadFirstListener extends LoadMoreListener {
        void onWebViewCreated(ReadFirstWebView webView);
        void onSubWordClicked(com.evrovan.weixintopic.read.entity.SubscribeEntity channel, boolean enterDetail);
        void onSubscribeClicked(com.evrovan.weixintopic.read.entity.SubscribeEntity channel, Callback callback);
        void onNewsClicked(com.evrovan.weixintopic.read.entity.NewsEntity news, int position);
        void onRetryClicked();
        void onShareClicked(String hit);

        void onVideoCreated(View container, View pauseIcon);
        void onVideoClicked(View container, View pauseIcon);

        void onEmptyCommentClicked();
        void onMoreCommentsClicked();
    }

    /**
     * Updates every channel row whose id equals subId and rebinds each one. A subscribeState of 1
     * maps to state 3 (subscribed), and any other value maps to 1 (can subscribe).
     */
    public void updateSubscribeState(String subId, int subscribeState) {
        if (ListUtil.isNotEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                BaseItem baseItem = items.get(i);
                if (baseItem instanceof SubWordItem && ((SubWordItem) baseItem).channel.id.equals(subId)) {
                    int state = subscribeState == 1 ? 3 : 1;
                    ((SubWordItem) baseItem).setState(state);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * True when any comment row holds a record with this id. Other row types never match.
     */
    public boolean hasComment(final long itemId) {
        return ListUtil.contains(items, new Predicate<BaseItem>() {
            @Override
            public boolean apply(BaseItem o) {
                return o instanceof CommentItem && ((CommentItem) o).comment.id == itemId;
            }
        });
    }

    /**
     * Returns the adapter's own live list, the one the methods above mutate and notify on.
     */
    @Override
    protected List<BaseItem> getItems() {
        return items;
    }
}
