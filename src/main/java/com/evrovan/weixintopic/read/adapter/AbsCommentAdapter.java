/*
 * Drives a RecyclerView of mixed rows: header titles, comment rows and a footer that shows
 * load-more status. A subclass supplies the backing item list and the load-more listener. Each
 * item reports an integer view type, and each holder's bindItem casts the item to the type it
 * expects, so view types, item classes and holders must be paired. Footer changes go through
 * setFooterState, which finds the last footer item, stores the new state on it and rebinds only
 * that row. Comment rows show avatar, nickname, like count, publish time and emoticon-converted
 * text, and let a comment be liked once with an animated icon.
 */
package com.evrovan.weixintopic.read.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.comment.api.CommentServiceProvider;
import com.evrovan.weixintopic.read.comment.helper.FaceManager;
import com.evrovan.weixintopic.read.entity.CommentRecord;
import com.evrovan.weixintopic.read.view.TipPopup;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.transform.ImageOptions;
import com.taltevel.common.imagecache.target.RecyclingImageView;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class AbsCommentAdapter extends RecyclerView.Adapter<AbsCommentAdapter.ViewHolder> {

    /**
     * Footer states are stored in LoadingMoreItem.state. LoadingMoreHolder maps each one to a text
     * and a progress-bar visibility. Only STATE_EMPTY lets a tap on the footer call the load-more
     * listener.
     */
    static final int STATE_LOADING_MORE = 0;
    static final int STATE_EMPTY = 1;
    static final int STATE_ALL_LOADING = 2;

    /**
     * Distinct view-type values returned by the items' getViewType and switched on when holders
     * are created.
     */
    static final int VIEW_HEADER = -2;
    static final int VIEW_COMMENT = -7;
    static final int VIEW_LOAD_MORE = -13;

    //文字表情转换器
    private FaceManager textFormatter = new FaceManager(SogouApplication.getInstance());

    /**
     * These formats are shared by every comment row this adapter binds. Bind uses the year-less
     * month-day form for comments from the current calendar year and the full date otherwise, then
     * appends hour and minute in both cases.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    protected AbsCommentAdapter() {}

    /**
     * All three footer setters act only when the list already holds a footer item; with no footer
     * they do nothing.
     */
    public void showAllLoaded() {
        setFooterState(STATE_ALL_LOADING);
    }

    public void showEmpty() {
        setFooterState(STATE_EMPTY);
    }

    public void showLoadingMore() {
        setFooterState(STATE_LOADING_MORE);
    }

    /**
     * Finds the footer, casts it and rebinds just that position with notifyItemChanged, so other
     * rows are not redrawn. The cast relies on LoadingMoreItem being the only shown class that
     * returns VIEW_LOAD_MORE.
     */
    private void setFooterState(int state) {
        int position = findLoadingMorePosition();
        if (position != -1) {
            LoadingMoreItem loadingMoreItem = (LoadingMoreItem) getItems().get(position);
            if (loadingMoreItem != null) {
                loadingMoreItem.state = state;
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Scans from the end because the footer sits at the end of the list, so the match is found at
     * once. Returns -1 for a null or empty list, or when no footer exists.
     */
    private int findLoadingMorePosition() {
        if (ListUtil.isEmpty(getItems())) return -1;
        for (int i = getItems().size() - 1; i >= 0; i--) {
            if (getItems().get(i).getViewType() == VIEW_LOAD_MORE) return i;
        }
        return -1;
    }
    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * Used when an empty-state footer is tapped. It may return null, in which case the tap does
     * nothing.
     */
    protected abstract LoadMoreListener getLoadMoreListener();

    /**
     * This list is read by the footer helpers here and by binding in subclasses. It may be null,
     * which findLoadingMorePosition treats as empty.
     */
    protected abstract List<BaseItem> getItems();


    /**
     * Holds the views of one comment row. The like click listener is recreated on each bind and
     * captures that bind's record, so a recycled row acts on the record from its latest bind.
     */
    class CommentHolder extends ViewHolder<CommentItem> {
        final RecyclingImageView avatarImage;
        final TextView nickNameText;
        final TextView pubTimeText;
        final TextView contentText;
        final View divider;
        private final LinearLayout zanContainer;
        private final TextView zanNumberText;
        private final ImageView zanIcon;

        public CommentHolder(View view) {
            super(view);

            avatarImage = (RecyclingImageView) view.findViewById(R.id.user_avatar_image);
            nickNameText = (TextView) view.findViewById(R.id.nick_name_text);
            pubTimeText = (TextView) view.findViewById(R.id.pub_time_text);
            contentText = (TextView) view.findViewById(R.id.comment_content_text);
            divider = view.findViewById(R.id.divider);

            //赞
            zanContainer = (LinearLayout) view.findViewById(R.id.ll_comment_zan_container);
            zanNumberText = (TextView) view.findViewById(R.id.tv_weixin_comment_zan_number);
            zanIcon = (ImageView) view.findViewById(R.id.iv_weixin_comment_zan);
        }

        @Override
        void bind(CommentItem item, int position) {
            // A null item returns before any view is touched. A null record or empty content
            // clears the row and its like listener before returning.
            if (item == null) return;
            final CommentRecord record = item.comment;
            if (record == null || TextUtils.isEmpty(record.content)) {
                avatarImage.setImageResource(R.drawable.comment_portrait_ic);
                nickNameText.setText(null);
                pubTimeText.setText(null);
                contentText.setText(null);
                zanNumberText.setText(null);
                zanIcon.setImageResource(R.drawable.comment_like_ic01);
                zanContainer.setOnClickListener(null);
                return;
            }
            // The avatar loads asynchronously, with the portrait drawable shown until the image
            // arrives.
            ImageLoader.load(record.imgUrl)
                    .placeholder(R.drawable.comment_portrait_ic)
                    .options(ImageOptions.getDefault())
                    .into(avatarImage);
            nickNameText.setText(record.nickname);

            zanNumberText.setText(record.getLikeNumStr());

            // Sets the starting like look from the record. An already-liked record gets the same
            // icon and colour that the click animation ends with.
            if (record.liked) {
                zanIcon.setImageResource(R.drawable.comment_like_ic02);
                zanNumberText.setTextColor(zanNumberText.getContext().getResources().getColor(R.color.text_fa7059));
            } else {
                zanIcon.setImageResource(R.drawable.comment_like_ic01);
                zanNumberText.setTextColor(zanNumberText.getContext().getResources().getColor(R.color.text_ababab));
            }

            zanContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //处理点赞
                    if (!record.liked) {
                        // The usage log is sent only for a first like, never for a repeated tap.
                        LogUploader.sendLog("5", "20");

                        // The like is applied locally first: the flag, the count and the number
                        // text change at once. The request is then sent with a null callback, so
                        // nothing here reacts to the server's answer.
                        record.liked = true;
                        record.likeCount++;
                        zanNumberText.setText(record.getLikeNumStr());
                        //发送请求
                        CommentServiceProvider.getService().likeComment(record.topicId, record.id, null);

                        // Two-stage icon animation. First the icon shrinks linearly from full size
                        // to nothing around its centre over 200 ms. When that ends, the icon is
                        // swapped and grown back with an overshoot over 300 ms.
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setInterpolator(new LinearInterpolator());
                        scaleAnimation.setDuration(200);

                        final ScaleAnimation scaleAnimation2 = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation2.setInterpolator(new OvershootInterpolator());
                        scaleAnimation2.setDuration(300);

                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The drawable and colour are swapped while the icon is scaled to
                                // zero, so the change is hidden until the second animation grows
                                // the new icon.
                                zanIcon.setImageResource(R.drawable.comment_like_ic02);
                                zanNumberText.setTextColor(zanNumberText.getContext().getResources().getColor(R.color.text_fa7059));
                                zanIcon.startAnimation(scaleAnimation2);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        scaleAnimation2.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The tip popup is anchored to the icon and appears only after the
                                // grow animation ends.
                                TipPopup tipPopup = new TipPopup();
                                tipPopup.show(zanIcon);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        zanIcon.startAnimation(scaleAnimation);
                    } else {
                        // A tap on an already-liked comment only shows a toast; the count and flag
                        // stay unchanged.
                        ToastUtil.show(SogouApplication.getInstance(), "已经点过赞了");
                    }
                }
            });

            // The year comparison uses the device clock and default time zone. A comment from the
            // current year shows as MM-dd HH:mm; an older one shows as yyyy-MM-dd HH:mm.
            Calendar publishCalendar = Calendar.getInstance();
            publishCalendar.setTimeInMillis(item.comment.pubTime);
            Calendar current = Calendar.getInstance();
            SimpleDateFormat targetDateFormat = current.get(Calendar.YEAR) == publishCalendar.get(Calendar.YEAR) ?
                    monthDayFormat : dateFormat;
            pubTimeText.setText(targetDateFormat.format(new Date(item.comment.pubTime))
                    + " " + timeFormat.format(new Date(item.comment.pubTime)));
            // Content is wrapped in a SpannableString before the shared FaceManager converts text
            // emoticons, so the result can carry spans.
            contentText.setText(textFormatter.replaceFaces(new SpannableString(record.content)));
        }
    }

    class HeaderHolder extends ViewHolder<HeaderItem> {

        final TextView titleText;

        public HeaderHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.weixinread_item_header_title);
        }

        @Override
        void bind(HeaderItem item, int position) {
            titleText.setText(item.title);
        }
    }

    /**
     * Each list item reports its own view type; a subclass's getItemViewType hands it to
     * RecyclerView, and onCreateViewHolder switches on it.
     */
    abstract static class BaseItem {
        abstract int getViewType();
    }

    abstract static class ViewHolder<T extends BaseItem> extends RecyclerView.ViewHolder {
        final View rootView;

        public ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }

        /**
         * This is an unchecked cast to the holder's item type. A mismatched item only fails with
         * ClassCastException when the subclass's bind runs.
         */
        void bindItem(BaseItem item, int position) {
            bind((T) item, position);
        }

        abstract void bind(T item, int position);
    }

    class HeaderItem extends BaseItem {
        final String title;

        HeaderItem(String title) {
            this.title = title;
        }

        @Override
        int getViewType() {
            return VIEW_HEADER;
        }
    }

    /**
     * Unlike the header and footer items, this class is static, so it can be created without an
     * adapter instance. The wrapped record may be null, which bind handles by clearing the row.
     */
    static class CommentItem extends BaseItem {
        final CommentRecord comment;

        CommentItem(CommentRecord comment) {
            this.comment = comment;
        }

        @Override
        int getViewType() {
            return VIEW_COMMENT;
        }
    }

    class LoadingMoreItem extends BaseItem {

        /**
         * Starts in the loading state unless the int constructor sets another. setFooterState
         * later overwrites it in place on the same object.
         */
        int state = STATE_LOADING_MORE;

        public LoadingMoreItem() {
            state = STATE_LOADING_MORE;
        }

        public LoadingMoreItem(int state) {
            this.state = state;
        }

        @Override
        int getViewType() {
            return VIEW_LOAD_MORE;
        }
    }

    class LoadingMoreHolder extends ViewHolder<LoadingMoreItem> {


        private TextView loadingText;
        private ProgressBar progressBar;

        public LoadingMoreHolder(View itemView) {
            super(itemView);

            loadingText = (TextView) itemView.findViewById(R.id.tv_loading_more);
            // The progress bar id comes from the common library's resources, not the app's.
            progressBar = (ProgressBar) itemView.findViewById(com.taltevel.common.R.id.pb_loading);

            // This is the look before any bind: loading text with the progress bar hidden. Bind
            // then sets both from the item's state.
            loadingText.setText(itemView.getContext().getString(R.string.loading_more));
            progressBar.setVisibility(View.GONE);
        }

        @Override
        void bind(final LoadingMoreItem item, int position) {
            // Any unknown state value falls through to the loading look.
            switch (item.state) {
                case STATE_EMPTY:
                    showEmptyState();
                    break;
                case STATE_ALL_LOADING:
                    showAllLoadedState();
                    break;
                case STATE_LOADING_MORE:
                default:
                    showLoadingState();
                    break;
            }

            // The listener is reset on every bind and reads item.state at click time, so later
            // state changes on the same item are seen. Only the empty state triggers onLoadMore,
            // which makes the footer tap-to-load-again.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.state != STATE_EMPTY) return;
                    if (getLoadMoreListener() != null) getLoadMoreListener().onLoadMore();
                }
            });
        }

        private void showLoadingState() {
            loadingText.setText(rootView.getContext().getString(R.string.loading_more));
            progressBar.setVisibility(View.VISIBLE);
        }

        private void showEmptyState() {
            loadingText.setText(R.string.weixin_news_refresh_empty);
            progressBar.setVisibility(View.GONE);
        }

        private void showAllLoadedState() {
            loadingText.setText(R.string.comment_load_all);
            progressBar.setVisibility(View.GONE);
        }
    }
}
