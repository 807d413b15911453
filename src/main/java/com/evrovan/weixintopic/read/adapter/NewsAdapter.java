/*
 * Binds a feed of FeedItem objects to RecyclerView rows, one holder class and layout per view type
 * from 0 to 11. getItemViewType returns each item's layoutType, onCreateViewHolder inflates the
 * matching layout and wraps it in a Holder subclass, and onBindViewHolder goes through
 * bindViewHolderByType to one bind method per type before it reports ad exposure. Clicks, long
 * presses, plays, votes and menu taps are passed on to an ItemActionListener set by the owner. App
 * download cards keep their state in DownloadTag objects stored as view tags and in
 * DownloadReceiver broadcast receivers tracked in receivers, which the owner releases through
 * unregisterReceivers.
 */
package com.evrovan.weixintopic.read.adapter;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.download.DownloadManager;
import com.evrovan.download.DownloadStatus;
import com.evrovan.log.Logger;
import com.evrovan.pingback.PingBackProviders;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.CardImageSizer;
import com.evrovan.weixintopic.NewsActionReporter;
import com.evrovan.weixintopic.WeixinTopicUtils;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.cache.NewsDao;
import com.evrovan.weixintopic.read.entity.FeedItem;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.NewsEntityTag;
import com.evrovan.weixintopic.read.entity.RecommendEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.read.entity.VoteOption;
import com.evrovan.weixintopic.read.view.NewsListRecSubLayout;
import com.evrovan.weixintopic.read.view.TrimLinearLayoutTextView;
import com.evrovan.weixintopic.sub.SubDetailActivity;
import com.evrovan.weixintopic.vote.NumProgressBar;
import com.video.player.VideoPlayerManager;
import com.taltevel.common.util.AppLauncher;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ViewCompatUtil;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.target.RecyclingImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Feed adapter with one holder class per view type from 0 to 11. The type of each item is its
 * layoutType, and each holder reports the same number from getViewType.
 */
public class NewsAdapter extends ListBaseAdapter<FeedItem> {

    /**
     * Taken from the context's system service in the constructor. onCreateViewHolder uses it for
     * whole rows, and the bind methods use it for child views created at bind time (recommended
     * subscription chips, scrolling thumbnails, the trailing more tag).
     */
    private LayoutInflater inflater;
    /**
     * Supplies resources, strings and colors while binding, and is the context on which download
     * receivers are registered. toggleReceiver and unregisterReceivers unregister on this same
     * object, so it must not be swapped while receivers are live.
     */
    private Context context;
    /**
     * Null until setItemListener is called. Each anonymous click handler reads this field when it
     * fires, not when the row is bound, so a listener set after binding still gets clicks from
     * rows already on screen.
     */
    private ItemActionListener itemListener;
    /**
     * The adapter's own list. getItemCount, getItemViewType and every bind read it by position, so
     * it has to agree with what RecyclerView was last told.
     */
    private ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();
    /**
     * Width in pixels given to the big picture of types 3 and 8 when their view is created;
     * computed once by initSizes.
     */
    private int bigPicWidth;
    /**
     * Always half of bigPicWidth, which gives a 2:1 picture.
     */
    private int bigPicHeight;
    /**
     * Urls whose ad exposure was already pinged. reportAdShown adds to it and nothing shown here
     * removes entries, so each url is reported at most once for the life of this adapter.
     */
    ArrayList<String> shownAdUrls = new ArrayList<String>();
    ArrayList<String> imageUrls = new ArrayList<String>();
    private ChannelEntity channel;
    /**
     * Static, so one value is shared by every NewsAdapter instance and every video recommendation
     * strip. It starts at 0; onScrolled sets 1 for a rightward dx and 2 otherwise, and the idle
     * handler logs whichever value is current.
     */
    private static int scrollDirection = 0;
    /**
     * The DownloadReceivers registered on the context and not yet unregistered.
     */
    private List<DownloadReceiver> receivers = new ArrayList<DownloadReceiver>();

    /**
     * Screen-based sizes are computed once here. A later change in screen width is not picked up
     * until a new adapter is built.
     */
    public NewsAdapter(Context context, ChannelEntity channel) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.channel = channel;
        initSizes();
    }

    /**
     * Big-picture width is the screen width minus the horizontal margin dimension, truncated to
     * int. Example: a 1080 px screen and a 60 px margin give 1020 px, and the shift by one gives a
     * height of 510 px. An odd width such as 1021 also gives 510, because the shift rounds down.
     */
    private void initSizes() {
        bigPicWidth = (int) (DensityUtil.getScreenWidth() - context.getResources().getDimension(
                R.dimen.read_list_space_left_and_right));
        bigPicHeight = bigPicWidth >> 1;
    }

    /**
     * May be set to null. Every handler guards its listener call except the two replay handlers,
     * which call onPlayStart directly.
     */
    public void setItemListener(ItemActionListener l) {
        this.itemListener = l;
    }

    /**
     * A null or empty argument clears the current list in place. Otherwise the adapter keeps a
     * shallow clone: later adds or removes on the caller's list are not seen, but changes made
     * inside the shared entities are. setItems itself does not notify RecyclerView.
     */
    @SuppressWarnings("unchecked")
    public void setItems(ArrayList<FeedItem> feedItems) {
        if (ListUtil.isEmpty(feedItems)) {
            this.feedItems.clear();
        } else {
            this.feedItems = (ArrayList<FeedItem>) feedItems.clone();
        }
    }

    /**
     * Ids equal positions, so an item's id changes whenever items are inserted or removed before
     * it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The casts depend on onCreateViewHolder having built the holder class that matches the same
     * type. Type 5 expects a RecommendEntity and every other handled type a NewsEntity. A
     * layoutType that disagrees with the entity class fails here with ClassCastException. Types
     * outside 0 to 11 get a CommonHolder at creation but no binding here.
     */
    private void bindViewHolderByType(int position, int type, RecyclerView.ViewHolder holder) {
        FeedItem item = feedItems.get(position);
        switch (type) {
            case 0:
                bindCommonHolder((CommonHolder) holder, (NewsEntity) item);
                break;
            case 1:
                bindOnePicHolder((OnePicHolder) holder, (NewsEntity) item);
                break;
            case 2:
                bindMorePicHolder((MorePicHolder) holder, (NewsEntity) item);
                break;
            case 3:
            case 8:
                bindBigPicHolder((BigPicHolder) holder, (NewsEntity) item);
                break;
            case 4:
                bindSeparateHolder((SeparateHolder) holder, (NewsEntity) item);
                break;
            case 5:
                bindRecSubHolder((RecSubHolder) holder, (RecommendEntity) item);
                break;
            case 6:
            case 7:
                bindBigMoreHolder((BigMoreHolder) holder, (NewsEntity) item);
                break;
            case 9:
                bindVideoHolder((VideoHolder) holder, (NewsEntity) item, position);
                break;
            case 10:
                bindVoteHolder((VoteHolder) holder, (NewsEntity) item);
                break;
            case 11:
                bindVideoHolder2((VideoHolder2) holder, (NewsEntity) item, position);
                break;
            default:
                break;
        }
    }

    /**
     * The chips are built through the factory passed to addChild: one TrimLinearLayoutTextView per
     * SubscribeEntity, with the hot icon on the left when isTagValid is true. A chip tap gives its
     * index, which is looked up in the same recommendSubscribes list.
     */
    private void bindRecSubHolder(RecSubHolder holder, final RecommendEntity item) {
        holder.titleView.setText(item.title);
        holder.recSubLayout.addChild(item.recommendSubscribes,
                new NewsListRecSubLayout.ViewFactory<SubscribeEntity>() {
                    @Override
                    public TrimLinearLayoutTextView createView(SubscribeEntity sub) {
                        // Inflated with a null parent, so Android ignores the layout_ attributes
                        // on the chip layout's root.
                        TrimLinearLayoutTextView recSubView = (TrimLinearLayoutTextView) inflater
                                .inflate(R.layout.adapter_news_recsub_item, null);
                        recSubView.setText(sub.name);
                        if (sub.isTagValid()) {
                            Drawable drawable = context.getResources().getDrawable(
                                    R.drawable.weixin_newslist_hot_ic);
                            if (drawable != null) {
                                // setCompoundDrawables draws with the drawable's current bounds,
                                // not its intrinsic size. Without these bounds the icon would not
                                // appear.
                                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                                        drawable.getMinimumHeight());
                                recSubView.setCompoundDrawables(drawable, null, null, null);
                            }
                        } else {
                            // Clears any left drawable so that a chip without a valid tag shows
                            // text only.
                            recSubView.setCompoundDrawables(null, null, null, null);
                        }

                        return recSubView;
                    }
                });
        holder.recSubLayout.setOnItemClickListener(new NewsListRecSubLayout.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The index is assumed to match the order of recommendSubscribes as passed to
                // addChild above.
                if (itemListener != null) {
                    itemListener.onRecSubItemClick(item.recommendSubscribes.get(position));
                }
            }
        });
        // Sent on every bind, so scrolling the same row back into view logs it again.
        LogUploader.sendLog("2", "43");
    }

    /**
     * Binds types 3 and 8. Every optional field is set in both branches of its check, so a
     * recycled row never shows the previous item's text or visibility.
     */
    private void bindBigPicHolder(final BigPicHolder holder, final NewsEntity news) {
        holder.titleView.setText(news.title);
        // readState 1 selects text_b0b0b0 and any other value selects text_4c4c4c. Both branches
        // set a color so the choice is never left over from an earlier item.
        if (news.readState == 1) {
            holder.titleView.setTextColor(context.getResources()
                    .getColor(R.color.text_b0b0b0));
        } else {
            holder.titleView.setTextColor(context.getResources()
                    .getColor(R.color.text_4c4c4c));
        }

        // The play badge appears only when videoType is exactly 1.
        holder.playIcon.setVisibility((news.videoType == 1) ? View.VISIBLE : View.GONE);

        // layoutType is the view type here. Type 3 hides the picture count and type 8 shows it;
        // for example, five images give "5图". Type 8 needs a non-null imageList.
        if (news.layoutType == 3) {
            holder.imageCountView.setVisibility(View.GONE);
        } else {
            holder.imageCountView.setText(news.imageList.size() + "图");
            holder.imageCountView.setVisibility(View.VISIBLE);
        }

        // Whitespace-only sources count as empty: a pubSource of three spaces passes the first
        // check, fails the trim check, and hides the view.
        if (!TextUtils.isEmpty(news.pubSource)
                && !TextUtils.isEmpty(news.pubSource.trim())) {
            holder.sourceView.setVisibility(View.VISIBLE);
            holder.sourceView.setText(news.pubSource);
        } else {
            holder.sourceView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(news.timestamp)) {
            holder.timeView.setText(WeixinTopicUtils.formatPubTime(news.timestamp));
            holder.timeView.setVisibility(View.VISIBLE);
        } else {
            holder.timeView.setVisibility(View.GONE);
        }

        // 100000 or more shows a fixed string with no number; 1 to 99999 is formatted into the
        // plain string. Zero or negative hides the view. Example: 150000 shows the fixed string
        // and 4321 shows the formatted 4321.
        if (news.readNum >= 100000) {
            holder.readNumView.setText(context.getResources().getString(
                    R.string.weixin_read_num_wan));
            holder.readNumView.setVisibility(View.VISIBLE);
        } else if (news.readNum > 0) {
            holder.readNumView.setVisibility(View.VISIBLE);
            holder.readNumView.setText(context.getResources().getString(
                    R.string.weixin_read_num, news.readNum));
        } else {
            holder.readNumView.setVisibility(View.GONE);
        }

        // 评论数量
        if (holder.commentNumView2 != null) {
            // Same thresholds as the read count. BigPicHolder stores tv_comment_num in
            // commentNumView2, which is why this card reads that field for counts.
            if (news.commentNum >= 100000) {
                holder.commentNumView2.setText(context.getResources().getString(
                        R.string.weixin_comment_num_wan));
                holder.commentNumView2.setVisibility(View.VISIBLE);
            } else if (news.commentNum > 0) {
                holder.commentNumView2.setText(context.getResources().getString(
                        R.string.weixin_comment_num, news.commentNum));
                holder.commentNumView2.setVisibility(View.VISIBLE);
            } else {
                holder.commentNumView2.setVisibility(View.GONE);
            }
        }

        // Only the first image is used. The placeholder color stays until the loader finishes.
        if (news.imageList != null && news.imageList.size() >= 1) {
            ImageLoader.load(news.imageList.get(0)).placeholder(createPlaceholder())
                    .into(holder.thumbView);
        }

        if (holder.summaryView != null) {
            if (news != null && !TextUtils.isEmpty(news.summary)) {
                holder.summaryView.setVisibility(View.VISIBLE);
                holder.summaryView.setText(news.summary);
            } else {
                holder.summaryView.setVisibility(View.GONE);
            }
        }

        // bindTagView hides both tag views when news.tag is null, so calling it on every bind also
        // clears a tag left by an earlier item.
        bindTagView(holder.tagText, holder.tagImage, news);

        // The offsets are converted from dp to pixels and passed unchanged, with the holder, to
        // onMoreClick. This card passes -30 dp vertically where the other cards pass -42 dp.
        holder.moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onMoreClick((ImageView) v, DensityUtil.dp2px(-103f), DensityUtil
                            .dp2px(-30f), news, holder);
                }
            }
        });

        // 评论新增关键字标签
        if (holder.commentNumView != null) {
            // The keyword label shows only for a tag whose name has 1 to 6 characters. Null,
            // empty, or a 7-character name hides the view. A tap logs and opens SubDetailActivity
            // with the tag itself.
            if (news.getKeywordTag() == null
                    || TextUtils.isEmpty(news.getKeywordTag().name)
                    || news.getKeywordTag().name.length() > 6) {
                holder.commentNumView.setVisibility(View.GONE);
            } else {
                holder.commentNumView.setText(news.getKeywordTag().name);
                holder.commentNumView.setVisibility(View.VISIBLE);
                holder.commentNumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUploader.sendLog("2", "135");
                        SubDetailActivity.gotoActivity(context, news.getKeywordTag());
                    }
                });
            }
        }

        // The whole card opens the item on tap and forwards long presses to the listener.
        setItemClickListeners(holder.itemView, news);

        // The download strip is driven by getUrlType; see bindDownloadButton for each value.
        bindDownloadButton(news, holder.downloadLayout, holder.packageNameView,
                holder.downloadButton);
    }

    /**
     * Binds types 6 and 7. The thumbnail row is built again on every bind, because a recycled
     * holder still holds the previous item's children and scroll offset.
     */
    private void bindBigMoreHolder(final BigMoreHolder holder, final NewsEntity news) {
        holder.titleView.setText(news.title);
        if (news.readState == 1) {
            holder.titleView.setTextColor(context.getResources()
                    .getColor(R.color.text_b0b0b0));
        } else {
            holder.titleView.setTextColor(context.getResources()
                    .getColor(R.color.text_4c4c4c));
        }

        if (!TextUtils.isEmpty(news.pubSource)
                && !TextUtils.isEmpty(news.pubSource.trim())) {
            holder.sourceView.setText(news.pubSource);
            holder.sourceView.setVisibility(View.VISIBLE);
        } else {
            holder.sourceView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(news.timestamp)) {
            holder.timeView.setText(WeixinTopicUtils.formatPubTime(news.timestamp));
            holder.timeView.setVisibility(View.VISIBLE);
        } else {
            holder.timeView.setVisibility(View.GONE);
        }

        if (news.readNum >= 100000) {
            holder.readNumView.setText(context.getResources().getString(
                    R.string.weixin_read_num_wan));
            holder.readNumView.setVisibility(View.VISIBLE);
        } else if (news.readNum > 0) {
            holder.readNumView.setText(context.getResources().getString(
                    R.string.weixin_read_num, news.readNum));
            holder.readNumView.setVisibility(View.VISIBLE);
        } else {
            holder.readNumView.setVisibility(View.GONE);
        }

        if (holder.commentNumView != null) {
            if (news.commentNum >= 100000) {
                holder.commentNumView.setText(context.getResources().getString(
                        R.string.weixin_comment_num_wan));
                holder.commentNumView.setVisibility(View.VISIBLE);
            } else if (news.commentNum > 0) {
                holder.commentNumView.setText(context.getResources().getString(
                        R.string.weixin_comment_num, news.commentNum));
                holder.commentNumView.setVisibility(View.VISIBLE);
            } else {
                holder.commentNumView.setVisibility(View.GONE);
            }
        }

        // With a null or empty imageList this block is skipped and the container is not touched.
        if (news.imageList != null && news.imageList.size() >= 1) {
            // Removing the old children first keeps thumbnails from piling up across binds.
            holder.picContainer.removeAllViews();
            // Resets the horizontal scroll so a recycled row starts at its first picture.
            holder.picScroll.scrollTo(0, 0);
            int picMax = news.imageList.size();
            View moreView = null;

            // 有xx图
            if (picMax >= 4) {
                // Caps the thumbnails at four and adds a trailing more tag that opens the item.
                // Example: seven images give four thumbnails plus the tag; four images also get
                // the tag; three give three thumbnails and no tag.
                picMax = 4;
                moreView = inflater.inflate(R.layout.adapter_news_big_more_tag,
                        holder.picContainer, false);
                setItemClickListeners(moreView, news);
            }

            // Each thumbnail is inflated without attaching, added, then sized. Its tap reports
            // index i through setImageClickListeners.
            for (int i = 0; i < picMax; i++) {
                View picItem = inflater.inflate(R.layout.adapter_news_big_more_item_pic,
                        holder.picContainer, false);
                holder.picContainer.addView(picItem);

                RecyclingImageView thumbView = (RecyclingImageView) picItem
                        .findViewById(R.id.im_pic);
                // The shared LayoutParams object is changed in place and then set again so the new
                // size takes effect.
                ViewGroup.LayoutParams lp = thumbView.getLayoutParams();

                // layoutType is the view type here. Type 7 gets 240x170 dp thumbnails and type 6
                // gets 140x170 dp.
                if (news.layoutType == 7) {
                    lp.width = DensityUtil.dp2px(240);
                    lp.height = DensityUtil.dp2px(170);
                } else {
                    lp.width = DensityUtil.dp2px(140);
                    lp.height = DensityUtil.dp2px(170);
                }

                thumbView.setLayoutParams(lp);
                setImageClickListeners(thumbView, news, i);
                ImageLoader.load(news.imageList.get(i)).placeholder(createPlaceholder())
                        .into(thumbView);
            }

            // Added after the loop so the more tag always comes after the last thumbnail.
            if (moreView != null) {
                holder.picContainer.addView(moreView);
            }
        }

        // Passes the same -103 dp and -42 dp offsets as the one-picture and no-picture cards.
        holder.moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onMoreClick((ImageView) v, DensityUtil.dp2px(-103f), DensityUtil
                            .dp2px(-42f), news, holder);
                }
            }
        });

        if (holder.summaryView != null) {
            if (news != null && !TextUtils.isEmpty(news.summary)) {
                holder.summaryView.setVisibility(View.VISIBLE);
                holder.summaryView.setText(news.summary);
            } else {
                holder.summaryView.setVisibility(View.GONE);
            }
        }

        setItemClickListeners(holder.itemView, news);

        bindTagView(holder.tagText, holder.tagImage, news);
    }

    /**
     * A new drawable is made on each call, so no two image views share one placeholder instance.
     * Its color comes from the video player module's resources.
     */
    private ColorDrawable createPlaceholder() {
        return new ColorDrawable(context.getResources()
                .getColor(com.video.R.color.background_f0f0f0));
    }

    /**
     * Binds type 2: up to three images in fixed slots, plus counts, tag, keyword label and
     * download strip.
     */
    private void bindMorePicHolder(final MorePicHolder holder, final NewsEntity news) {
        holder.titleView.setText(news.title);
        if (news.readState == 1) {
            holder.titleView.setTextColor(context.getResources()
                    .getColor(R.color.text_b0b0b0));
        } else {
            holder.titleView.setTextColor(context.getResources()
                    .getColor(R.color.text_4c4c4c));
        }

        if (news.readNum >= 100000) {
            holder.readNumView.setText(context.getResources().getString(
                    R.string.weixin_read_num_wan));
            holder.readNumView.setVisibility(View.VISIBLE);
        } else if (news.readNum > 0) {
            holder.readNumView.setText(context.getResources().getString(
                    R.string.weixin_read_num, news.readNum));
            holder.readNumView.setVisibility(View.VISIBLE);
        } else {
            holder.readNumView.setVisibility(View.GONE);
        }

        if (holder.commentNumView != null) {
            if (news.commentNum >= 100000) {
                holder.commentNumView.setText(context.getResources().getString(
                        R.string.weixin_comment_num_wan));
                holder.commentNumView.setVisibility(View.VISIBLE);
            } else if (news.commentNum > 0) {
                holder.commentNumView.setText(context.getResources().getString(
                        R.string.weixin_comment_num, news.commentNum));
                holder.commentNumView.setVisibility(View.VISIBLE);
            } else {
                holder.commentNumView.setVisibility(View.GONE);
            }
        }

        // Formats the raw timestamp string through WeixinTopicUtils.formatPubTime; an empty
        // timestamp hides the view.
        if (!TextUtils.isEmpty(news.timestamp)) {
            holder.timeView.setText(WeixinTopicUtils.formatPubTime(news.timestamp));
            holder.timeView.setVisibility(View.VISIBLE);
        } else {
            holder.timeView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(news.pubSource)
                && !TextUtils.isEmpty(news.pubSource.trim())) {
            holder.sourceView.setText(news.pubSource);
            holder.sourceView.setVisibility(View.VISIBLE);
        } else {
            holder.sourceView.setVisibility(View.GONE);
        }

        // Fills image1 to image3 in order. With two images only image1 and image2 get a load call
        // and image3 is not touched; images after the third are ignored.
        int picMax = news.imageList.size();

        if (picMax > 0) {
            ImageLoader.load(news.imageList.get(0)).placeholder(createPlaceholder())
                    .into(holder.image1);
        }

        if (picMax > 1) {
            ImageLoader.load(news.imageList.get(1)).placeholder(createPlaceholder())
                    .into(holder.image2);
        }

        if (picMax > 2) {
            ImageLoader.load(news.imageList.get(2)).placeholder(createPlaceholder())
                    .into(holder.image3);
        }

        bindTagView(holder.tagText, holder.tagImage, news);

        holder.moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onMoreClick((ImageView) v, DensityUtil.dp2px(-103f), DensityUtil
                            .dp2px(-42f), news, holder);
                }
            }
        });

        // 评论新增关键字标签
        if (holder.commentNumView2 != null) {
            // Same 1-to-6-character rule as the other cards, shown here in commentNumView2.
            if (news.getKeywordTag() == null
                    || TextUtils.isEmpty(news.getKeywordTag().name)
                    || news.getKeywordTag().name.length() > 6) {
                holder.commentNumView2.setVisibility(View.GONE);
            } else {
                holder.commentNumView2.setText(news.getKeywordTag().name);
                holder.commentNumView2.setVisibility(View.VISIBLE);
                holder.commentNumView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUploader.sendLog("2", "135");
                        SubDetailActivity.gotoActivity(context, news.getKeywordTag());
                    }
                });
            }
        }

        // Bound before the item click listeners, as in the one-picture card.
        bindDownloadButton(news, holder.downloadLayout, holder.packageNameView,
                holder.downloadButton);

        setItemClickListeners(holder.itemView, news);
    }

    /**
     * The separator row has no item data: news is not read. Every bind sends the two stats events,
     * and a tap calls onSeparatorClick.
     */
    private void bindSeparateHolder(final SeparateHolder holder, NewsEntity news) {
        LogUploader.sendLog("2", "13");
        UmengStats.onEvent("weixin_list_refreshbar");

        holder.refreshLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onSeparatorClick();
                }
            }
        });
    }

    /**
     * Binds type 1. readNumView and commentNumView are null-checked because the one-picture layout
     * may lack them.
     */
    private void bindOnePicHolder(final OnePicHolder holder, final NewsEntity news) {
        holder.titleView.setText(news.title);
        if (news.readState == 1) {
            holder.titleView.setTextColor(context.getResources()
                    .getColor(R.color.text_b0b0b0));
        } else {
            holder.titleView.setTextColor(context.getResources()
                    .getColor(R.color.text_4c4c4c));
        }

        // As on the big-picture card, only videoType 1 shows the play badge.
        holder.playIcon.setVisibility((news.videoType == 1) ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(news.pubSource)
                && !TextUtils.isEmpty(news.pubSource.trim())) {
            holder.sourceView.setVisibility(View.VISIBLE);
            holder.sourceView.setText(news.pubSource);
        } else {
            holder.sourceView.setVisibility(View.GONE);
        }

        if (holder.readNumView != null) {
            if (news.readNum >= 100000) {
                holder.readNumView.setText(context.getResources().getString(
                        R.string.weixin_read_num_wan));
                holder.readNumView.setVisibility(View.VISIBLE);
            } else if (news.readNum > 0) {
                holder.readNumView.setText(context.getResources().getString(
                        R.string.weixin_read_num, news.readNum));
                holder.readNumView.setVisibility(View.VISIBLE);
            } else {
                holder.readNumView.setVisibility(View.GONE);
            }
        }

        if (holder.commentNumView != null) {
            if (news.commentNum >= 100000) {
                holder.commentNumView.setText(context.getResources().getString(
                        R.string.weixin_comment_num_wan));
                holder.commentNumView.setVisibility(View.VISIBLE);
            } else if (news.commentNum > 0) {
                holder.commentNumView.setText(context.getResources().getString(
                        R.string.weixin_comment_num, news.commentNum));
                holder.commentNumView.setVisibility(View.VISIBLE);
            } else {
                holder.commentNumView.setVisibility(View.GONE);
            }
        }

        // Only the first image is shown. The card has no slots for more.
        if (news.imageList != null && news.imageList.size() >= 1) {
            ImageLoader.load(news.imageList.get(0)).placeholder(createPlaceholder())
                    .into(holder.thumbView);
        }
        bindTagView(holder.tagText, holder.tagImage, news);

        // The holder is passed so the listener can act on the row that was tapped.
        holder.moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onMoreClick((ImageView) v, DensityUtil.dp2px(-103f), DensityUtil
                            .dp2px(-42f), news, holder);
                }
            }
        });

        // 评论新增关键字标签
        if (holder.extraCommentView != null) {
            if (news.getKeywordTag() == null
                    || TextUtils.isEmpty(news.getKeywordTag().name)
                    || news.getKeywordTag().name.length() > 6) {
                holder.extraCommentView.setVisibility(View.GONE);
            } else {
                holder.extraCommentView.setText(news.getKeywordTag().name);
                holder.extraCommentView.setVisibility(View.VISIBLE);
                holder.extraCommentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUploader.sendLog("2", "135");
                        SubDetailActivity.gotoActivity(context, news.getKeywordTag());
                    }
                });
            }
        }

        bindDownloadButton(news, holder.downloadLayout, holder.packageNameView,
                holder.downloadButton);

        setItemClickListeners(holder.itemView, news);
    }

    /**
     * Binds type 0: text only, with no picture, comment count or download strip.
     */
    private void bindCommonHolder(final CommonHolder holder, final NewsEntity news) {
        holder.titleView.setText(news.title);
        if (news.readState == 1) {
            holder.titleView.setTextColor(context.getResources()
                    .getColor(R.color.text_b0b0b0));
        } else {
            holder.titleView.setTextColor(context.getResources()
                    .getColor(R.color.text_4c4c4c));
        }

        if (!TextUtils.isEmpty(news.pubSource)
                && !TextUtils.isEmpty(news.pubSource.trim())) {
            holder.sourceView.setText(news.pubSource);
            holder.sourceView.setVisibility(View.VISIBLE);
        } else {
            holder.sourceView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(news.timestamp)) {
            holder.timeView.setText(WeixinTopicUtils.formatPubTime(news.timestamp));
            holder.timeView.setVisibility(View.VISIBLE);
        } else {
            holder.timeView.setVisibility(View.GONE);
        }

        // Read count follows the same 100000 and 0 thresholds as the picture cards.
        if (news.readNum >= 100000) {
            holder.readNumView.setText(context.getResources().getString(
                    R.string.weixin_read_num_wan));
            holder.readNumView.setVisibility(View.VISIBLE);
        } else if (news.readNum > 0) {
            holder.readNumView.setText(context.getResources().getString(
                    R.string.weixin_read_num, news.readNum));
            holder.readNumView.setVisibility(View.VISIBLE);
        } else {
            holder.readNumView.setVisibility(View.GONE);
        }

        bindTagView(holder.tagText, holder.tagImage, news);

        holder.moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onMoreClick((ImageView) v, DensityUtil.dp2px(-103f), DensityUtil
                            .dp2px(-42f), news, holder);
                }
            }
        });

        setItemClickListeners(holder.itemView, news);
    }

    /**
     * Picks one presentation of news.tag. An image url wins whenever tagImage exists; otherwise
     * text and color are both required; otherwise both views are hidden. Either view may be null,
     * and each use is guarded.
     */
    @TargetApi(11)
    public void bindTagView(TextView tagText, RecyclingImageView tagImage,
                            final NewsEntity news) {
        if (news == null || news.tag == null) {
            if (tagText != null) {
                tagText.setVisibility(View.GONE);
            }

            if (tagImage != null) {
                tagImage.setVisibility(View.GONE);
            }

            return;
        }

        // <tag> 标签, image_url 和 text, color 选择一个展现，image优先
        NewsEntityTag tag = news.tag;
        // When tagImage is null but an image url exists, the image branch is skipped and the text
        // branch is tried instead.
        String imageUrl = tag.getImageUrl();
        if (tagImage != null && !TextUtils.isEmpty(imageUrl)) {
            ImageLoader.load(imageUrl).into(tagImage);
            tagImage.setVisibility(View.VISIBLE);

            if (tagText != null) {
                tagText.setVisibility(View.GONE);
            }

            return;
        } else if (tagText != null && !TextUtils.isEmpty(tag.getText())
                && !TextUtils.isEmpty(tag.getColor())) {
            tagText.setVisibility(View.VISIBLE);
            String text = tag.getText();
            // Keeps at most four characters: a text of "ABCDEF" shows as "ABCD", and "ABC" shows
            // as it is.
            tagText.setText(text.length() > 4 ? text.substring(0, 4) : text);
            try {
                // 动态设置标签颜色
                int color = Color.parseColor("#" + tag.getColor());
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.TRANSPARENT);
                // Radius, stroke width and padding are raw pixels, not dp. The result is a 1 px
                // outline in the tag color with a transparent fill.
                background.setCornerRadius(3);
                background.setStroke(1, color);
                tagText.setTextColor(color);
                tagText.setPadding(4, 1, 4, 2);
                tagText.setGravity(Gravity.CENTER);
                ViewCompatUtil.setBackground(tagText, background);
            } catch (Exception e) {
                // set color error
                tagText.setVisibility(View.GONE);
            }

            // Hides the image view so that only the text tag shows.
            if (tagImage != null) {
                tagImage.setVisibility(View.GONE);
            }
            return;
        }

        // 没有数据，消除tag显示
        if (tagText != null) {
            tagText.setVisibility(View.GONE);
        }
        if (tagImage != null) {
            tagImage.setVisibility(View.GONE);
        }
    }

    /**
     * Used for whole cards and for the more tag in the scrolling row. The position passed to
     * onItemClick is always 0.
     */
    private void setItemClickListeners(View view, final NewsEntity news) {
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(news, 0);
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no listener the long press returns false, so it is treated as not handled.
                return itemListener == null ? false : itemListener.onItemLongClick(news);
            }
        });
    }

    private void setImageClickListeners(ImageView view, final NewsEntity news,
                                        final int position) {
        // A tap on a thumbnail reports its index through onImageClick. A long press goes to
        // onItemLongClick, like the whole card.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onImageClick(news, position);
                }

            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return itemListener == null ? false : itemListener.onItemLongClick(news);
            }
        });
    }

    /**
     * urlType 0 hides the strip. Type 1 always offers to open and routes taps through
     * onDownloadClick. Type 2 tracks a download through DownloadManager, and any other value
     * leaves the strip untouched. The button's tag holds the DownloadTag that click handlers and
     * receivers share.
     */
    private void bindDownloadButton(final NewsEntity news, final View container,
                                    final TextView titleView, final TextView actionButton) {
        switch (news.getUrlType()) {
            case 0:
                container.setVisibility(View.GONE);
                break;
            case 1:
                container.setVisibility(View.VISIBLE);
                titleView.setText(news.getAppName());
                // A DownloadTag is set even for type 1 so the click handler can read the entity
                // from the view.
                actionButton.setTag(new DownloadTag(news, container, titleView,
                        actionButton));
                actionButton.setText(R.string.open_now);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadTag tag = (DownloadTag) v.getTag();
                        LogUploader.sendLog("4", "14");
                        onDownloadClick(tag.item);
                    }
                });
                break;
            case 2:
                String appName = news.getAppName();
                // With an empty app name this case returns early, before the visibility or labels
                // are set.
                if (TextUtils.isEmpty(appName)) {
                    break;
                }
                container.setVisibility(View.VISIBLE);
                titleView.setText(appName);
                // Installed apps take priority: the button says open whatever the download state.
                if (AppLauncher.isAppInstalled(context, news.getPackName())) {
                    actionButton.setText(R.string.open_now);
                } else if (actionButton.getTag() != null && TextUtils.equals(
                        ((DownloadTag) actionButton.getTag()).item.getDUrl(), news.getDUrl())) {
                    DownloadTag downloadTag = (DownloadTag) actionButton.getTag();
                    com.evrovan.download.DownloadItem item = DownloadManager.getInstance()
                            .getDownloadByUrl(downloadTag.item.getDUrl());
                    if (item != null) {
                        switch (item.getStatus()) {
                            // For status 2 the title shows a fixed text and the button offers
                            // pause.
                            case 2:
                                titleView.setText("正在计算...");
                                actionButton.setText(R.string.download_pause);
                                break;
                            case 4: {
                                // For status 4 the title shows the paused or downloading prefix
                                // chosen by downloadTag.paused, followed by the last progress the
                                // receiver stored, for example the downloading prefix with 37%.
                                titleView
                                        .setText((downloadTag.paused ? "暂停中... " : "下载中... ")
                                                + downloadTag.progress + "%");
                                actionButton.setText(R.string.download_continue);
                                break;
                            }
                            case 8:
                                // For status 8, a file already on disk gives the install label and
                                // a missing one gives the download label.
                                if (AppLauncher.isAppInstalled(context, news.getPackName()) == false) {
                                    actionButton
                                            .setText(isApkDownloaded(news.getDUrl()) ? R.string.install_now
                                                    : R.string.download_now);
                                } else {
                                    actionButton.setText(R.string.open_now);
                                }
                                break;
                        }
                    } else {
                        // The manager has no record of the url, so the label depends only on
                        // whether the apk file is present.
                        actionButton.setText(isApkDownloaded(news.getDUrl()) ? R.string.install_now
                                : R.string.download_now);
                    }
                } else {
                    // A different url, or no earlier tag, means a fresh DownloadTag with
                    // downloadId -1 and progress 0.
                    DownloadTag tag = new DownloadTag(news, container, titleView,
                            actionButton);
                    // A recycled card may still hold the earlier app's receiver; it goes first.
                    if (container.getTag() instanceof DownloadReceiver) {
                        toggleReceiver(tag);
                    }

                    // State is looked up by url. Only a download the manager already knows gets an
                    // id and a receiver.
                    com.evrovan.download.DownloadItem item = DownloadManager.getInstance()
                            .getDownloadByUrl(news.getDUrl());
                    if (item != null) {
                        switch (item.getStatus()) {
                            case 2:
                                // Status 2 marks the tag as running and status 4 as paused, so
                                // later progress broadcasts pick the matching prefix.
                                tag.paused = false;
                                titleView.setText("正在计算...");
                                actionButton.setText(R.string.download_pause);
                                break;
                            case 4:
                                tag.paused = true;
                                titleView.setText("暂停中... ");
                                actionButton.setText(R.string.download_continue);
                                break;
                            case 8:
                                actionButton
                                        .setText(isApkDownloaded(news.getDUrl()) ? R.string.install_now
                                                : R.string.download_now);
                                break;
                        }

                        // Copying the manager's id lets the click handler and receiver match this
                        // download. Without it downloadId stays -1 and a click starts a new
                        // download.
                        tag.downloadId = item.getId();
                        // The container's tag is no longer a DownloadReceiver at this point, so
                        // this toggle takes the registering branch and binds a new receiver to
                        // tag.
                        toggleReceiver(tag);
                    } else {
                        actionButton.setText(isApkDownloaded(news.getDUrl()) ? R.string.install_now
                                : R.string.download_now);
                    }

                    // The click handler reads the tag from the button when clicked, so it always
                    // acts on the DownloadTag from the latest bind.
                    actionButton.setTag(tag);
                    actionButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final DownloadTag tag = (DownloadTag) v.getTag();
                            // This local, the application instance, shadows the adapter's context
                            // field, which is why the pingback below names
                            // NewsAdapter.this.context explicitly.
                            final SogouApplication context = SogouApplication.getInstance();
                            // Checks run in order: launch if installed; else install an apk
                            // already on disk; else pause or resume a known download; else start a
                            // new one.
                            if (AppLauncher.isAppInstalled(context, tag.item.getPackName())) {
                                AppLauncher.launchApp(context, tag.item.getPackName());
                                LogUploader.sendLog("4", "21");
                            } else {
                                File file = null;
                                String path = DownloadManager.getInstance().getFilePathByUrl(
                                        tag.item.getDUrl());
                                if (!TextUtils.isEmpty(path) && (file = new File(path)).exists()) {
                                    AppLauncher.installApk(context, file);
                                } else if (tag.downloadId >= 0) {
                                    togglePauseResume(tag);
                                } else {
                                    startDownload(tag);
                                    PingBackProviders
                                            .getWeixinTopic()
                                            .sendAppPingback(NewsAdapter.this.context, tag.item.getAUrl(),
                                                    tag.item.getPackName(), 1);
                                    LogUploader.sendLog("4", "17");
                                }
                            }
                        }
                    });
                }

                // Logged on every bind of a type-2 strip that has an app name.
                LogUploader.sendLog("4", "13");
                break;
            default:
                break;

        }
    }

    /**
     * Looks the download up by the id stored in the tag. If the manager has no such id, nothing
     * happens. For status 2 it pauses and relabels the button continue; for status 4 it resumes
     * and relabels it pause; for status 8 it installs the file if it exists. Any other status does
     * nothing.
     */
    private void togglePauseResume(DownloadTag tag) {
        long downloadId = tag.downloadId;
        com.evrovan.download.DownloadItem item = DownloadManager.getInstance().getDownloadById(
                downloadId);
        if (item != null) {
            switch (item.getStatus()) {
                case 2:
                    tag.actionButton.setText(R.string.download_continue);
                    // tag.paused is updated here because the receiver reads it to pick the prefix
                    // of the next progress text.
                    tag.paused = true;
                    DownloadManager.getInstance().pauseDownloadById(downloadId);
                    LogUploader.sendLog("4", "18");
                    break;
                case 4:
                    tag.actionButton.setText(R.string.download_pause);
                    tag.paused = false;
                    DownloadManager.getInstance().resumeDownloadById(downloadId);
                    LogUploader.sendLog("4", "19");
                    break;
                case 8: {
                    // The path comes from the manager's item. If the file is gone, only the log is
                    // sent.
                    String path = item.getFilePath();
                    File file = new File(path);
                    if (file.exists()) {
                        AppLauncher.installApk(SogouApplication.getInstance(), file);
                    }

                    LogUploader.sendLog("4", "20");
                    break;
                }
            }
        }
    }

    /**
     * Queues an apk download named after the app, with broadcasts turned on so that a
     * DownloadReceiver can follow it, then stores the returned id in the tag.
     */
    private void startDownload(DownloadTag tag) {
        String url = tag.item.getDUrl();

        DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
        info.url = url;
        info.fileSuffix = ".apk";
        info.sendBroadcast = true;
        info.autoOpen = true;
        info.showNotification = true;
        info.fileName = tag.item.getAppName();

        tag.downloadId = DownloadManager.getInstance(context).addDownload(info);
        // Meant for a container with no receiver yet, so this registers one bound to tag. If a
        // receiver were already present, the toggle would remove it instead.
        toggleReceiver(tag);
        // Once the download is queued, the button's next tap is handled by togglePauseResume and
        // offers pause.
        tag.actionButton.setText(R.string.download_pause);
    }

    /**
     * Flips the container between having and not having a receiver: an existing DownloadReceiver
     * in its tag is unregistered and cleared; otherwise a new one is registered and stored there.
     */
    private void toggleReceiver(DownloadTag tag) {
        Object receiver = tag.container.getTag();
        if (receiver != null && receiver instanceof DownloadReceiver) {
            DownloadReceiver dr = (DownloadReceiver) receiver;
            context.unregisterReceiver(dr);
            // Removing it from receivers keeps unregisterReceivers from unregistering it a second
            // time; Android throws IllegalArgumentException for a receiver that is not registered.
            receivers.remove(dr);
            dr.clearAbortBroadcast();
            tag.container.setTag(null);
        } else {
            // createReceiver registers the receiver at once and adds it to receivers.
            tag.container.setTag(createReceiver(tag));
        }
    }

    /**
     * Checks only that the manager has a file path for the url and that the
     * file exists on disk. It does not look at installed packages. True selects the install label
     * and false the download label.
     */
    private boolean isApkDownloaded(String url) {
        // Example: a url the manager maps to a path that was deleted returns false, and the
        // download label is shown.
        String path = DownloadManager.getInstance().getFilePathByUrl(url);
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Listens for both the progress and the finished action. It is unregistered with the same
     * adapter context in toggleReceiver or unregisterReceivers.
     */
    private DownloadReceiver createReceiver(DownloadTag tag) {
        // Each receiver hears every download broadcast with these two actions and sorts out its
        // own download in onReceive by id and url.
        DownloadReceiver receiver = new DownloadReceiver(tag);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.DOWNLOADING_BROADCAST");
        filter.addAction("android.intent.action.DOWNLOADED_BROADCAST");
        context.registerReceiver(receiver, filter);
        receivers.add(receiver);
        return receiver;
    }

    /**
     * Unregisters every receiver still registered. The owner calls it when the views of this
     * adapter are destroyed.
     */
    public void unregisterReceivers() {
        // Unregisters each receiver on the adapter's context, the same one createReceiver
        // registered it on.
        for (DownloadReceiver receiver : receivers) {
            context.unregisterReceiver(receiver);
        }
        // Clearing the list makes a second call do nothing.
        receivers.clear();
    }

    /**
     * Installed apps are opened at getSUrl. Otherwise, with a listener set, the item opens and an
     * app pingback with type 4 is sent. With no listener and no app installed, the tap does
     * nothing.
     */
    private void onDownloadClick(final NewsEntity entity) {
        if (AppLauncher.isAppInstalled(context, entity.getPackName())) {
            AppLauncher.openUrl(context, entity.getSUrl());
        } else if (itemListener != null) {
            itemListener.onItemClick(entity, 0);

            PingBackProviders.getWeixinTopic().sendAppPingback(context, entity.getAUrl(), entity.getPackName(), 4);
        }
    }

    /**
     * Shared per-download state for one card. It is stored as the action button's tag, and the
     * same instance is held by the DownloadReceiver registered for it, so changes made by click
     * handlers are seen by the receiver and the other way round.
     */
    private class DownloadTag {
        NewsEntity item;
        View container;
        /**
         * Records the last pause or resume done here or the status read at bind time. Both the
         * bind code and the receiver use it to choose the prefix and the button label.
         */
        boolean paused;
        /**
         * -1 means the manager has not assigned an id yet. startDownload and the bind code replace
         * it with a real id.
         */
        long downloadId = -1;
        /**
         * Last percentage received from a progress broadcast, shown again when the card is rebound
         * with status 4.
         */
        long progress = 0;
        TextView titleView;
        TextView actionButton;

        public DownloadTag(NewsEntity item, View container, TextView titleView,
                           TextView actionButton) {
            this.item = item;
            this.container = container;
            this.titleView = titleView;
            this.actionButton = actionButton;
        }
    }

    /**
     * Bound to one DownloadTag and registered on the adapter's context by toggleReceiver. It stays
     * registered until toggleReceiver is called again for the same container, or until
     * unregisterReceivers.
     */
    class DownloadReceiver extends BroadcastReceiver {

        /**
         * The tag whose views this receiver updates, and whose id and url it filters on.
         */
        private DownloadTag downloadTag;

        public DownloadReceiver(DownloadTag tag) {
            downloadTag = tag;
        }

        /**
         * Runs on the main thread, because registerReceiver was called without a handler, so it
         * may update views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DownloadStatus status = DownloadStatus.fromIntent(intent);
            String urlInTag = downloadTag.item.getDUrl();
            // All four checks must pass: status parsed, id equal, both urls non-empty, urls equal.
            // Example: two cards downloading ids 12 and 15 each ignore the other's broadcasts.
            if (status != null && downloadTag.downloadId == status.id
                    && !TextUtils.isEmpty(status.downloadUrl)
                    && !TextUtils.isEmpty(urlInTag)
                    && status.downloadUrl.equals(urlInTag)) {
                switch (action) {
                    case "android.intent.action.DOWNLOADING_BROADCAST":
                        // Only status 192 changes the text. The progress is stored in the tag and
                        // shown with the prefix that matches paused, for example the paused prefix
                        // with 37%, and the button offers the opposite action.
                        if (status.status == 192) {
                            downloadTag.progress = status.progress;
                            downloadTag.titleView
                                    .setText((downloadTag.paused ? "暂停中... " : "下载中... ")
                                            + status.progress + "%");
                            downloadTag.actionButton
                                    .setText(downloadTag.paused ? R.string.download_continue
                                            : R.string.download_pause);
                        }
                        break;
                    case "android.intent.action.DOWNLOADED_BROADCAST":
                        // Only status 200 resets the title to the app name and sets a fixed
                        // install label.
                        if (status.status == 200) {
                            downloadTag.titleView.setText(downloadTag.item.getAppName());
                            downloadTag.actionButton.setText("立即安装");
                        }
                        break;
                }
            }
        }
    }

    /**
     * The base of every row holder. getViewType lets setupVideoRecommend pick the right cast. Its
     * itemView field holds the same view as RecyclerView.ViewHolder's own itemView.
     */
    public abstract class Holder extends RecyclerView.ViewHolder {
        public final View itemView;

        Holder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public abstract int getViewType();
    }

    /**
     * Built for type 0 and for any type onCreateViewHolder does not list, yet it always reports 0.
     */
    class CommonHolder extends Holder {
        final TextView titleView;
        final TextView sourceView;
        final TextView timeView;
        final TextView readNumView;
        final ImageView moreButton;
        final TextView tagText;
        final RecyclingImageView tagImage;

        public CommonHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            sourceView = (TextView) itemView.findViewById(R.id.tv_source);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            readNumView = (TextView) itemView.findViewById(R.id.tv_read_num);
            moreButton = (ImageView) itemView.findViewById(R.id.more_operation);
            tagText = (TextView) itemView.findViewById(R.id.tv_item_tag);
            tagImage = (RecyclingImageView) itemView.findViewById(R.id.im_item_tag);
        }

        @Override
        public int getViewType() {
            return 0;
        }
    }

    /**
     * Backs type 1. readNumView and commentNumView come from the layout and are null-checked by
     * bindOnePicHolder.
     */
    class OnePicHolder extends Holder {
        final TextView titleView;
        final TextView timeView;
        final TextView sourceView;
        final TextView readNumView;
        final ImageView moreButton;
        final TextView tagText;
        final RecyclingImageView tagImage;
        final RecyclingImageView thumbView;
        final ImageView playIcon;
        final View downloadLayout;
        final TextView downloadButton;
        final TextView packageNameView;
        TextView extraCommentView = null;
        TextView commentNumView;

        OnePicHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            sourceView = (TextView) itemView.findViewById(R.id.tv_source);
            readNumView = (TextView) itemView.findViewById(R.id.tv_read_num);
            moreButton = (ImageView) itemView.findViewById(R.id.more_operation);
            tagText = (TextView) itemView.findViewById(R.id.tv_item_tag);
            tagImage = (RecyclingImageView) itemView.findViewById(R.id.im_item_tag);
            thumbView = (RecyclingImageView) itemView.findViewById(R.id.im_thumble);
            playIcon = (ImageView) itemView.findViewById(R.id.im_tv);
            downloadLayout = itemView.findViewById(R.id.vw_download_now);
            downloadButton = (TextView) itemView.findViewById(R.id.tv_download_now);
            packageNameView = (TextView) itemView.findViewById(R.id.tv_package_name);
            // Stored in commentNumView, which bindOnePicHolder uses for the comment count.
            commentNumView = (TextView) itemView.findViewById(R.id.tv_comment_num);

        }

        @Override
        public int getViewType() {
            return 1;
        }
    }

    class SeparateHolder extends Holder {
        final TextView refreshText;
        final LinearLayout refreshLayout;

        public SeparateHolder(View itemView) {
            super(itemView);
            refreshText = (TextView) itemView.findViewById(R.id.tv_read_list_item_refresh);
            refreshLayout = (LinearLayout) itemView.findViewById(R.id.refresh_ll);
        }

        @Override
        public int getViewType() {
            return 4;
        }
    }

    /**
     * Backs type 2 with three fixed picture slots.
     */
    class MorePicHolder extends Holder {
        final TextView titleView;
        final TextView timeView;
        final TextView sourceView;
        final TextView readNumView;
        final ImageView moreButton;
        final TextView tagText;
        final RecyclingImageView tagImage;
        final RecyclingImageView image1;
        final RecyclingImageView image2;
        final RecyclingImageView image3;
        final View downloadLayout;
        final TextView downloadButton;
        final TextView packageNameView;
        TextView commentNumView2;
        TextView commentNumView;

        public MorePicHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            sourceView = (TextView) view.findViewById(R.id.tv_source);
            readNumView = (TextView) view.findViewById(R.id.tv_read_num);
            tagText = (TextView) view.findViewById(R.id.tv_item_tag);
            tagImage = (RecyclingImageView) view.findViewById(R.id.im_item_tag);
            moreButton = (ImageView) view.findViewById(R.id.more_operation);

            image1 = (RecyclingImageView) view.findViewById(R.id.im_image1);
            image2 = (RecyclingImageView) view.findViewById(R.id.im_image2);
            image3 = (RecyclingImageView) view.findViewById(R.id.im_image3);
            downloadLayout = view.findViewById(R.id.vw_download_now);
            downloadButton = (TextView) view.findViewById(R.id.tv_download_now);
            packageNameView = (TextView) view.findViewById(R.id.tv_package_name);
            // itemView is the Holder field set by the super call, the same view as the view
            // parameter.
            commentNumView = (TextView) itemView.findViewById(R.id.tv_comment_num);

            // Sizing is done once at creation, so every later bind reuses the sized slots.
            CardImageSizer.applyCardImageSize(image1);
            CardImageSizer.applyCardImageSize(image2);
            CardImageSizer.applyCardImageSize(image3);
        }

        @Override
        public int getViewType() {
            return 2;
        }
    }

    /**
     * Backs type 3, and through BigPicHolder2 type 8. Its thumbnail is sized in
     * onCreateViewHolder, not here.
     */
    class BigPicHolder extends Holder {
        final TextView titleView;
        final TextView summaryView;
        final RecyclingImageView thumbView;
        final TextView readNumView;
        final ImageView moreButton;
        final TextView tagText;
        final RecyclingImageView tagImage;
        final TextView sourceView;
        final ImageView playIcon;
        final TextView timeView;
        final TextView imageCountView;
        final View downloadLayout;
        final TextView packageNameView;
        final TextView downloadButton;
        TextView commentNumView;
        TextView commentNumView2;

        public BigPicHolder(View view) {
            super(view);
            // This layout uses tv_read_list_item_title and tv_read_list_item_summay instead of the
            // tv_title id the smaller cards use.
            titleView = (TextView) view.findViewById(R.id.tv_read_list_item_title);
            summaryView = (TextView) view
                    .findViewById(R.id.tv_read_list_item_summay);
            thumbView = (RecyclingImageView) view.findViewById(R.id.im_thumble);
            readNumView = (TextView) view.findViewById(R.id.tv_read_num);
            tagText = (TextView) view.findViewById(R.id.tv_item_tag);
            tagImage = (RecyclingImageView) view.findViewById(R.id.im_item_tag);
            sourceView = (TextView) view.findViewById(R.id.tv_source);
            moreButton = (ImageView) view.findViewById(R.id.more_operation);
            playIcon = (ImageView) view.findViewById(R.id.im_tv);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            imageCountView = (TextView) view.findViewById(R.id.tv_img_num);
            downloadLayout = view.findViewById(R.id.vw_download_now);
            packageNameView = (TextView) view.findViewById(R.id.tv_package_name);
            downloadButton = (TextView) view.findViewById(R.id.tv_download_now);
            // tv_comment_num goes into commentNumView2, which bindBigPicHolder uses for the
            // comment count.
            commentNumView2 = (TextView) view.findViewById(R.id.tv_comment_num);
        }

        @Override
        public int getViewType() {
            return 3;
        }
    }

    /**
     * Same layout and fields as BigPicHolder. Only the reported type differs, and bindBigPicHolder
     * reads that difference from layoutType.
     */
    class BigPicHolder2 extends BigPicHolder {
        public BigPicHolder2(View view) {
            super(view);
        }

        @Override
        public int getViewType() {
            return 8;
        }
    }

    /**
     * Backs type 6. picContainer receives the thumbnails built at bind time, and picScroll is
     * reset to the start on each bind.
     */
    class BigMoreHolder extends Holder {
        final TextView titleView;
        final TextView summaryView;
        final TextView readNumView;
        final ImageView moreButton;
        final TextView tagText;
        final RecyclingImageView tagImage;
        final TextView sourceView;

        final TextView timeView;

        final LinearLayout picContainer;
        final HorizontalScrollView picScroll;

        TextView commentNumView;

        public BigMoreHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tv_read_list_item_title);
            summaryView = (TextView) view.findViewById(R.id.tv_read_list_item_summay);
            readNumView = (TextView) view.findViewById(R.id.tv_read_num);
            tagText = (TextView) view.findViewById(R.id.tv_item_tag);
            tagImage = (RecyclingImageView) view.findViewById(R.id.im_item_tag);
            sourceView = (TextView) view.findViewById(R.id.tv_source);
            moreButton = (ImageView) view.findViewById(R.id.more_operation);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            picContainer = (LinearLayout) view.findViewById(R.id.ll_pic_container);
            picScroll = (HorizontalScrollView) view.findViewById(R.id.hs_more_pic);
            // Holds the comment count for bindBigMoreHolder.
            commentNumView = (TextView) view.findViewById(R.id.tv_comment_num);
        }

        @Override
        public int getViewType() {
            return 6;
        }
    }

    /**
     * Same layout and fields as BigMoreHolder and reports 7, which bindBigMoreHolder reads from
     * layoutType to use wider thumbnails.
     */
    class BigMoreHolder2 extends BigMoreHolder {
        public BigMoreHolder2(View view) {
            super(view);
        }

        @Override
        public int getViewType() {
            return 7;
        }
    }

    /**
     * Backs type 5: a title plus a NewsListRecSubLayout that bindRecSubHolder fills with chips.
     */
    class RecSubHolder extends Holder {
        final TextView titleView;
        final NewsListRecSubLayout recSubLayout;

        public RecSubHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            recSubLayout = (NewsListRecSubLayout) view
                    .findViewById(R.id.weixin_newslist_recsub_item_layout);
        }

        @Override
        public int getViewType() {
            return 5;
        }
    }

    /**
     * Backs type 9. container is the ViewGroup handed to VideoPlayerManager.play, coverView is
     * shown until play starts, and recContainer wraps the horizontal recommendation list that
     * setupVideoRecommend fills.
     */
    public class VideoHolder extends Holder {
        final View container;
        final TextView titleView;
        final RecyclingImageView coverView;
        final TextView authorView;
        final TextView playCountView;
        final TextView durationView;
        final ImageView shareButton;
        final ImageView playButton;
        final LinearLayout bottomBar;
        public final LinearLayout recContainer;
        final RecyclerView recRecycler;
        /**
         * The replay control that restarts play in the same container.
         */
        final View replayView;

        public VideoHolder(View view) {
            super(view);
            container = view.findViewById(com.video.R.id.fl_video_container);
            titleView = (TextView) view.findViewById(R.id.tv_video_title);
            coverView = (RecyclingImageView) view.findViewById(R.id.img_video_default);
            authorView = (TextView) view.findViewById(R.id.tv_video_author_name);
            playCountView = (TextView) view.findViewById(R.id.tv_play_times);
            durationView = (TextView) view
                    .findViewById(R.id.tv_video_time);
            shareButton = (ImageView) view.findViewById(R.id.iv_video_share);
            playButton = (ImageView) view.findViewById(R.id.img_play);
            bottomBar = (LinearLayout) view.findViewById(R.id.ll_video_bottombar);

            // 相关推荐视频container
            recContainer = (LinearLayout) view.findViewById(R.id.video_rec_item);
            recRecycler = (RecyclerView) view.findViewById(R.id.fl_video_container_sub);
            replayView = view.findViewById(R.id.replay);
        }

        @Override
        public int getViewType() {
            return 9;
        }
    }

    /**
     * Backs type 11. Its bottom bar is a RelativeLayout, where VideoHolder's is a LinearLayout. It
     * also adds a time view and a more button.
     */
    public class VideoHolder2 extends Holder {
        final View container;
        final TextView titleView;
        final RecyclingImageView coverView;
        final TextView authorView;
        final TextView playCountView;
        final TextView durationView;
        ImageView moreButton;
        ImageView playButton;
        final RelativeLayout bottomBar;

        // 相关推荐视频container
        public final LinearLayout recContainer;
        final RecyclerView recRecycler;
        final TextView timeView;
        TextView tagText;
        TextView subText;
        RecyclingImageView tagImage;
        final View replayView;

        public VideoHolder2(View view) {
            super(view);
            container = view.findViewById(com.video.R.id.fl_video_container);
            titleView = (TextView) view.findViewById(R.id.tv_video_title);
            coverView = (RecyclingImageView) view.findViewById(R.id.img_video_default);
            authorView = (TextView) view.findViewById(R.id.tv_video_author_name);
            playCountView = (TextView) view.findViewById(R.id.tv_play_times);
            durationView = (TextView) view
                    .findViewById(R.id.tv_video_time);
            bottomBar = (RelativeLayout) view.findViewById(R.id.ll_video_bottombar);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            moreButton = (ImageView) view.findViewById(R.id.more_operation);
            playButton = (ImageView) view.findViewById(R.id.img_play);

            recContainer = (LinearLayout) view.findViewById(R.id.video_rec_item);
            recRecycler = (RecyclerView) view.findViewById(R.id.fl_video_container_sub);
            replayView = view.findViewById(R.id.replay);

        }

        @Override
        public int getViewType() {
            return 11;
        }
    }

    /**
     * Backs type 10, a two-option vote. selectLayout and resultLayout are shown one at a time by
     * showVoteSelect and showVoteResult.
     */
    class VoteHolder extends Holder {
        final TextView titleView;
        final TextView readNumView;
        final TextView option1View;
        final TextView option2View;
        final NumProgressBar progressBar1;
        final NumProgressBar progressBar2;
        final TextView result1View;
        final TextView result2View;
        final LinearLayout selectLayout;
        final LinearLayout resultLayout;

        VoteHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(com.video.R.id.title);
            readNumView = (TextView) view.findViewById(R.id.read_num);
            option1View = (TextView) view.findViewById(R.id.option1);
            option2View = (TextView) view.findViewById(R.id.option2);
            progressBar1 = (NumProgressBar) view.findViewById(R.id.num_progress_bar1);
            progressBar2 = (NumProgressBar) view.findViewById(R.id.num_progress_bar2);
            result1View = (TextView) view.findViewById(R.id.option_result1);
            result2View = (TextView) view.findViewById(R.id.option_result2);
            selectLayout = (LinearLayout) view.findViewById(R.id.vote_select_layout);
            resultLayout = (LinearLayout) view.findViewById(R.id.vote_result_layout);
        }

        @Override
        public int getViewType() {
            return 10;
        }
    }

    /**
     * Callbacks for every user action on the feed. All are called on the main thread from view
     * click handlers.
     */
    public interface ItemActionListener {
        void onPlayStart();

        /**
         * The offsets arrive already converted from dp to pixels.
         */
        void onMoreClick(ImageView v, int offsetX, int offsetY, NewsEntity ne, Holder holder);

        void onShareClick(NewsEntity item);

        /**
         * Every call from this class passes 0 for position.
         */
        void onItemClick(NewsEntity item, int position);

        /**
         * position comes from getAdapterPosition at click time, not from the position captured at
         * bind time.
         */
        void onVideoClick(NewsEntity item, int position, View container, View cover, Holder holder);

        void onRecSubItemClick(SubscribeEntity item);

        void onSeparatorClick();

        void onImageClick(NewsEntity item, int position);

        /**
         * The returned value is passed back to the view system as whether the long press was
         * handled.
         */
        boolean onItemLongClick(NewsEntity item);

    }

    /**
     * Only holders reporting 9 or 11 react; any other holder is ignored. Each call builds a new
     * adapter and layout manager, shows recContainer, and replaces the strip's scroll listener.
     */
    public void setupVideoRecommend(Holder holder, List<NewsEntity> recItems, ChannelEntity entity, int position){
        switch (holder.getViewType()){
            case 9: {
                // video recommend
                ((VideoHolder) holder).recContainer.setVisibility(View.VISIBLE);
                final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

                VideoRecommendAdapter adapter = new VideoRecommendAdapter(context, recItems, entity, position);
                ((VideoHolder) holder).recRecycler.setAdapter(adapter);
                ((VideoHolder) holder).recRecycler.setLayoutManager(layoutManager);
                ((VideoHolder) holder).recRecycler.setHasFixedSize(true);
                ((VideoHolder) holder).recRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // A dx of 0 also sets 2, so a strip whose last scroll callback had no
                        // horizontal movement logs with extra "0" when it goes idle.
                        if (dx > 0) {
                            scrollDirection = 1;
                        } else {
                            scrollDirection = 2;
                        }
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Logs when scrolling stops. The direction is never reset, so each idle
                        // event logs the most recent direction again, and a value of 0 logs
                        // nothing.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            switch (scrollDirection) {
                                case 1:
                                    //右滑
                                    LogUploader.sendLogWithExtra("2", "51", "1");
                                    break;
                                case 2:
                                    //左滑
                                    LogUploader.sendLogWithExtra("2", "51", "0");
                                    break;
                            }
                        }
                    }
                });
            }
                break;
            case 11: {
                // video recommend
                ((VideoHolder2) holder).recContainer.setVisibility(View.VISIBLE);
                // Same as type 9 above; only the holder class differs.
                final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

                VideoRecommendAdapter adapter = new VideoRecommendAdapter(context, recItems, entity, position);
                ((VideoHolder2) holder).recRecycler.setAdapter(adapter);
                ((VideoHolder2) holder).recRecycler.setLayoutManager(layoutManager);
                ((VideoHolder2) holder).recRecycler.setHasFixedSize(true);
                ((VideoHolder2) holder).recRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (dx > 0) {
                            scrollDirection = 1;
                        } else {
                            scrollDirection = 2;
                        }
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            switch (scrollDirection) {
                                case 1:
                                    //右滑
                                    LogUploader.sendLogWithExtra("2", "51", "1");
                                    break;
                                case 2:
                                    //左滑
                                    LogUploader.sendLogWithExtra("2", "51", "0");
                                    break;
                            }
                        }
                    }
                });
            }
                break;
        }
    }

    /**
     * Binds type 9. recContainer is hidden on every bind, so a recycled row does not show another
     * video's recommendations until setupVideoRecommend runs for it.
     */
    private void bindVideoHolder(final VideoHolder holder, final NewsEntity news, final int position) {
        holder.titleView.setText(news.title);
        holder.durationView.setText(news.videoTime);


        String source = news.pubSource;
        // Unlike the article cards, a whitespace-only source is shown as it is; only an empty one
        // falls back to the fixed text.
        String authorName = TextUtils.isEmpty(source) ? "未知" : source;
        holder.authorView.setText(authorName);

        // 视频推荐
        holder.recContainer.setVisibility(View.GONE);

        // 播放次数
        int readNum = news.readNum;
        // 100000 and up is shown in units of ten thousand, rounded down: 123456 becomes 12 with
        // the w+ suffix. Below that the exact number is used, so 99999 shows as 99999.
        if (readNum >= 100000) {
            int show = readNum / 10000;
            holder.playCountView.setText(show + "w+次播放");
        } else {
            holder.playCountView.setText(readNum + "次播放");
        }

        if (ListUtil.isNotEmpty(news.imageList) && news.imageList.size() > 0) {
            ImageLoader.load(news.imageList.get(0)).placeholder(createPlaceholder()).into(holder.coverView);
        }

        holder.container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In order: a listener is required; with no network a toast is shown and nothing
                // else happens; an empty link also does nothing; otherwise the listener is told,
                // then play starts. The play call passes 1 where the other video card passes 2.
                if (itemListener != null) {
                    if (!NetworkUtil.isNetworkAvailable(context)) {
                        Toast.makeText(context, context.getString(R.string.no_network_alert), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!TextUtils.isEmpty(news.getOpenOrLink())) {
                        itemListener.onVideoClick(news, holder.getAdapterPosition(), holder.container, holder.coverView, holder);
                        itemListener.onPlayStart();
                        if(VideoPlayerManager.getInstance() != null){
                            // The play call uses the position captured at bind time and the first
                            // image as the cover, while onVideoClick got the live adapter
                            // position.
                            VideoPlayerManager.getInstance().play((ViewGroup) holder.container, news.getOpenOrLink(), position, context, news.title, holder.playButton, news.imageList.get(0), 1);
                        }
                    }
                }
            }
        });

        // Replay hides the recommendations, signals play start, logs, and plays the same link
        // again in the same container.
        holder.replayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 更新UI
                holder.recContainer.setVisibility(View.GONE);
                itemListener.onPlayStart();
                LogUploader.sendLog("2", "48");
                if(VideoPlayerManager.getInstance() != null){
                    VideoPlayerManager.getInstance().play((ViewGroup) holder.container, news.getOpenOrLink(), position, context, news.title, holder.playButton, news.imageList.get(0), 1);
                }
            }
        });

        holder.shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onShareClick(news);
                }
            }
        });

        // The bottom bar opens the item instead of playing it.
        holder.bottomBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(news, 0);
                }
            }
        });
    }

    /**
     * Binds type 11. It matches type 9 except for the order of checks on tap and the extra time,
     * keyword, more and tag views.
     */
    private void bindVideoHolder2(final VideoHolder2 holder, final NewsEntity news, final int position) {
        holder.titleView.setText(news.title);
        holder.durationView.setText(news.videoTime);


        String source = news.pubSource;
        String authorName = TextUtils.isEmpty(source) ? "未知" : source;
        holder.authorView.setText(authorName);

        // 视频推荐
        holder.recContainer.setVisibility(View.GONE);

        // 播放次数
        int readNum = news.readNum;
        if (readNum >= 100000) {
            int show = readNum / 10000;
            holder.playCountView.setText(show + "w+次播放");
        } else {
            holder.playCountView.setText(readNum + "次播放");
        }

        if (ListUtil.isNotEmpty(news.imageList) && news.imageList.size() > 0) {
            ImageLoader.load(news.imageList.get(0)).placeholder(createPlaceholder()).into(holder.coverView);
        }

        holder.container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike type 9, onVideoClick is called before the network check, so the listener
                // hears the tap even when offline; onPlayStart and play still need a network and a
                // non-empty link.
                if (itemListener != null) {
                    itemListener.onVideoClick(news, holder.getAdapterPosition(), holder.container, holder.coverView, holder);
                    if (!NetworkUtil.isNetworkAvailable(context)) {
                        Toast.makeText(context, context.getString(R.string.no_network_alert), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!TextUtils.isEmpty(news.getOpenOrLink())) {
                        itemListener.onPlayStart();
                        if (VideoPlayerManager.getInstance() != null) {
                            VideoPlayerManager.getInstance().play((ViewGroup) holder.container, news.getOpenOrLink(), position, context, news.title, holder.playButton, news.imageList.get(0), 2);
                        }
                    }
                }
            }
        });

        holder.bottomBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(news, 0);
                }
            }
        });

        holder.replayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 更新UI
                holder.recContainer.setVisibility(View.GONE);
                itemListener.onPlayStart();
                LogUploader.sendLog("2", "48");
                if(VideoPlayerManager.getInstance() != null){
                    VideoPlayerManager.getInstance().play((ViewGroup) holder.container, news.getOpenOrLink(), position, context, news.title, holder.playButton, news.imageList.get(0), 2);
                }
            }
        });

        // Tapping the title opens the item, as the bottom bar does.
        holder.titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(news, 0);
                }
            }
        });

        if (holder.timeView != null) {
            if (!TextUtils.isEmpty(news.timestamp)) {
                holder.timeView.setText(WeixinTopicUtils.formatPubTime(news.timestamp));
                holder.timeView.setVisibility(View.VISIBLE);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
        }

        // subText is null-checked; when present it uses the same 1-to-6-character keyword rule as
        // the article cards.
        if (holder.subText != null) {
            if (news.getKeywordTag() == null
                    || TextUtils.isEmpty(news.getKeywordTag().name)
                    || news.getKeywordTag().name.length() > 6) {
                holder.subText.setVisibility(View.GONE);
            } else {
                holder.subText.setText(news.getKeywordTag().name);
                holder.subText.setVisibility(View.VISIBLE);
                holder.subText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUploader.sendLog("2", "135");
                        SubDetailActivity.gotoActivity(context, news.getKeywordTag());
                    }
                });
            }
        }

        if (holder.moreButton != null) {
            holder.moreButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onMoreClick((ImageView) v, DensityUtil.dp2px(-103f), DensityUtil
                                .dp2px(-42f), news, holder);
                    }
                }
            });
        }

        // bindTagView is called only when both tag views exist.
        if (holder.tagText != null && holder.tagImage != null) {
            bindTagView(holder.tagText, holder.tagImage, news);
        }
    }

    /**
     * A card is only bound fully with exactly two options; with any other count only the title is
     * set. Whether the user has voted is stored per openLink in NewsDao, so the state survives
     * rebinding and new adapters.
     */
    private void bindVoteHolder(final VoteHolder holder, final NewsEntity news) {
        if (news == null || holder == null) {
            return;
        }
        holder.titleView.setText(news.getTitle());

        List<VoteOption> options = news.getVoteOptions();
        if (options == null || options.size() != 2) {
            return;
        }

        final VoteOption option1 = options.get(0);
        final VoteOption option2 = options.get(1);
        boolean isVoted = NewsDao.isVoted(news.openLink);
        // Once voted, the count stored in NewsDao replaces the entity's readNum. The entity is
        // changed in place, so other readers of this NewsEntity see the new value.
        news.readNum = isVoted ? NewsDao.getReadNum(news.openLink) : news.readNum;
        // 1,000,000 or more shows a fixed 100w+. 100,000 to 999,999 is shown in ten-thousands,
        // rounded down, so 250,000 shows 25w+. Anything lower is the exact number.
        if (news.readNum >= 1000000) {
            holder.readNumView.setText("100w+");
        } else if (news.readNum >= 100000) {
            int tmp = (news.readNum / 10000);
            holder.readNumView.setText(tmp + "w+");
        } else {
            holder.readNumView.setText(String.valueOf(news.readNum));
        }
        if (isVoted) {
            // Results are shown without animation when binding an item already voted on.
            bindVoteResult(holder, option1, option2);
        } else {
            //重置结果
            resetVoteProgress(holder);
            //显示选择
            showVoteSelect(holder);
            //绑定事件
            bindVoteOption(holder, option1, 0);
            // The tap handlers give vote the option index, 0 or 1, that matches the option bound
            // into each view.
            holder.option1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vote(holder, news, 0);
                }
            });
            bindVoteOption(holder, option2, 1);
            holder.option2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vote(holder, news, 1);
                }
            });
        }

        // A tap outside the two options logs the title and opens the item in
        // TTNewsFirstReadActivity.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUploader.sendLogWithExtra("4", "11", "title:" + news.getTitle());
                TTNewsFirstReadActivity.gotoActivity(context, news, TTNewsFirstReadActivity.FROM_WEIXIN_TOPIC);
            }
        });
    }

    /**
     * A null or empty description, or one of up to 7 characters, is shown as it is. A longer one
     * is cut to 7 characters and followed by "...": a 10-character description shows its first 7
     * then the ellipsis. A position other than 0 or 1 sets nothing.
     */
    private void bindVoteOption(final VoteHolder holder, final VoteOption option, final int position) {
        if (TextUtils.isEmpty(option.getOptionDesc())
                || option.getOptionDesc().length() <= 7) {
            if (position == 0) {
                holder.option1View.setText(option.getOptionDesc());
            } else if (position == 1) {
                holder.option2View.setText(option.getOptionDesc());
            }
        } else {
            String option1Content = option.getOptionDesc().substring(0, 7) + "...";
            if (position == 0) {
                holder.option1View.setText(option1Content);
            } else if (position == 1) {
                holder.option2View.setText(option1Content);
            }
        }
    }

    /**
     * The false argument sets progress without animation.
     */
    private void resetVoteProgress(final VoteHolder holder) {
        holder.progressBar1.setProgress(0, false);
        holder.progressBar2.setProgress(0, false);
    }

    /**
     * The (int) cast drops any fraction of the ratio, so 66.7 becomes 66.
     */
    private void bindVoteResult(final VoteHolder holder, final VoteOption option1, final VoteOption option2) {
        showVoteResult(holder);
        holder.progressBar1.setProgress((int) option1.getRatio(), false);
        holder.result1View.setText(option1.getOptionDesc());
        holder.progressBar2.setProgress((int) option2.getRatio(), false);
        holder.result2View.setText(option2.getOptionDesc());
    }

    /**
     * Called from an option tap. It switches to results at once, marks the link voted in NewsDao
     * and reads the count back from it, logs and reports the chosen option's id, then animates
     * both bars to the ratios already in the options. The user's own vote is not added to those
     * ratios here.
     */
    private void vote(final VoteHolder holder, final NewsEntity news, final int position) {
        showVoteResult(holder);
        String openLink = news.openLink;
        NewsDao.markVoted(openLink);
        // The displayed count comes from NewsDao after marking, not from the entity's earlier
        // value.
        news.readNum = NewsDao.getReadNum(openLink);
        if (news.readNum >= 1000000) {
            holder.readNumView.setText("100w+");
        } else if (news.readNum >= 100000) {
            int tmp = (news.readNum / 10000);
            holder.readNumView.setText(tmp + "w+");
        } else {
            holder.readNumView.setText(String.valueOf(news.readNum));
        }
        List<VoteOption> options = news.getVoteOptions();
        // Safe to index because bindVoteHolder only installs these handlers after checking for
        // exactly two options.
        final VoteOption option1 = options.get(0);
        final VoteOption option2 = options.get(1);
        if (position == 0) {
            LogUploader.sendLogWithExtra("4", "10", "1:" + option1.getOptionDesc());
            NewsActionReporter
                    .reportVote(context, news, option1.getOptionId(), 9);
        } else if (position == 1) {
            LogUploader.sendLogWithExtra("4", "10", "2:" + option2.getOptionDesc());
            NewsActionReporter
                    .reportVote(context, news, option2.getOptionId(), 9);
        }
        // true animates the bars from the zero set by resetVoteProgress.
        holder.progressBar1.setProgress((int) option1.getRatio(), true);
        holder.result1View.setText(option1.getOptionDesc());
        holder.progressBar2.setProgress((int) option2.getRatio(), true);
        holder.result2View.setText(option2.getOptionDesc());
    }

    /**
     * Hides the option buttons so a second vote cannot be tapped.
     */
    private void showVoteResult(final VoteHolder holder) {
        holder.selectLayout.setVisibility(View.GONE);
        holder.resultLayout.setVisibility(View.VISIBLE);
    }

    private void showVoteSelect(final VoteHolder holder) {
        holder.selectLayout.setVisibility(View.VISIBLE);
        holder.resultLayout.setVisibility(View.GONE);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Implemented from RecyclerView.Adapter
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    public int getItemViewType(int position) {
        // The entity's layoutType field is the view type. It must be one of the values handled
        // in onCreateViewHolder and bindViewHolderByType. Each holder class returns the same
        // number from getViewType. The bind methods read layoutType again to tell sibling types
        // apart: 3 from 8, and 6 from 7.
        return feedItems.get(position).layoutType;
    }

    /**
     * Types 0, 1, 2, 3, 8 and any unknown type are inflated with a null parent, so their root
     * layout_ attributes are ignored. The others are inflated against viewGroup without attaching.
     * The default branch keeps the result from ever being null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Holder holder = null;
        switch (i) {
            case 1: {
                View view = inflater.inflate(R.layout.adapter_news_one_pic1, null);
                holder = new OnePicHolder(view);
            }
                break;
            case 2: {
                View view = inflater.inflate(R.layout.adapter_news_more_pic1, null);
                holder = new MorePicHolder(view);
            }
                break;
            case 3: {
                View view = inflater.inflate(R.layout.adapter_news_one_big_pic1, null);
                // The big picture is sized once here from initSizes: for example 1020 by 510 px.
                // Binding does not resize it.
                View tmp = view.findViewById(R.id.im_thumble);
                ViewGroup.LayoutParams lp = tmp.getLayoutParams();
                lp.height = bigPicHeight;
                lp.width = bigPicWidth;
                tmp.setLayoutParams(lp);

                holder = new BigPicHolder(view);
            }
                break;
            case 8: {
                View view = inflater.inflate(R.layout.adapter_news_one_big_pic1, null);
                View tmp = view.findViewById(R.id.im_thumble);
                ViewGroup.LayoutParams lp = tmp.getLayoutParams();
                lp.height = bigPicHeight;
                lp.width = bigPicWidth;
                tmp.setLayoutParams(lp);

                // Built from the same layout and sizing as type 3; only the holder class differs,
                // so it reports 8.
                holder = new BigPicHolder2(view);
            }
                break;
            case 4: {
                View view = inflater.inflate(R.layout.adapter_news_separate, viewGroup, false);
                holder = new SeparateHolder(view);
            }
                break;
            case 5: {
                View view = inflater.inflate(R.layout.adapter_news_recsub, viewGroup, false);
                holder = new RecSubHolder(view);
            }
                break;
            case 6: {
                View view = inflater.inflate(R.layout.adapter_news_big_more_pic1, viewGroup, false);
                holder = new BigMoreHolder(view);
            }
                break;
            case 7: {
                // Built from the same layout as type 6; bindBigMoreHolder gives its thumbnails the
                // wider size because layoutType is 7.
                View view = inflater.inflate(R.layout.adapter_news_big_more_pic1, viewGroup, false);
                holder = new BigMoreHolder2(view);
            }
                break;
            case 9: {
                View view = inflater.inflate(R.layout.adapter_news_video, viewGroup, false);
                holder = new VideoHolder(view);
            }
                break;
            case 10: {
                View view = inflater.inflate(R.layout.adapter_news_vote, viewGroup, false);
                holder = new VoteHolder(view);
            }
                break;
            case 11: {
                View view = inflater.inflate(R.layout.adapter_news_video2, viewGroup, false);
                holder = new VideoHolder2(view);
            }
                break;
            default: {
                View view = inflater.inflate(R.layout.adapter_news_no_pic, null);
                holder = new CommonHolder(view);
            }
        }
        return holder;
    }

    /**
     * Binding comes first, then the ad exposure check, so the report runs on every bind of the
     * row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolderByType(position, getItemViewType(position), holder);
        reportAdShown(position);
    }

    private void reportAdShown(int position) {
        // The isTextType check guards the NewsEntity casts that follow.
        if (FeedItem.isTextType(getItemViewType(position)) && ((NewsEntity) feedItems.get(position)).tag != null
                && !TextUtils.isEmpty(((NewsEntity) feedItems.get(position)).getIUrl())) {
            String url = ((NewsEntity) feedItems.get(position)).getIUrl();
            // tag id 6 marks an ad; report its exposure once per url
            if (((NewsEntity) feedItems.get(position)).tag.getId() == NewsEntityTag.TAG_TUIGUANG && !shownAdUrls.contains(url)) {
                // The url is recorded before the pingback is sent, so a rebind of the same row
                // does not report it again.
                Logger.logDebug("handy", "isShowAD " + url);
                shownAdUrls.add(url);
                PingBackProviders.getWeixinTopic().sendAdShowPingback(url);
            }
        }
    }

    /**
     * Follows the list last given to setItems.
     */
    @Override
    public int getItemCount() {
        return feedItems.size();
    }

}
