/*
 * Shows recommended videos as rows with a cover image, duration and title. A tap opens the video
 * in one of two reading activities, chosen by its tag. Each tap also sends a usage log whose extra
 * value depends on the source type given at construction and, for one type, on whether the channel
 * is special. The list, channel and source type are fixed at construction, and the list is read
 * directly on each bind and click.
 */
package com.evrovan.weixintopic.read.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.TTNewsSecondReadActivity;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.NewsEntityTag;
import com.video.player.VideoPlayerManager;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.target.RecyclingImageView;
import com.taltevel.common.util.ListUtil;

import java.util.List;

public class VideoRecommendAdapter extends RecyclerView.Adapter {

    private List<NewsEntity> videos;
    private Context context;
    private ChannelEntity channel;
    private int sourceType;

    public VideoRecommendAdapter(Context context, List<NewsEntity> videos, ChannelEntity channel, int sourceType) {
        this.videos = videos;
        this.context = context;
        this.channel = channel;
        this.sourceType = sourceType;
    }

    @Override
    public VideoRecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_video_recommend_item, null, false);
        return new VideoRecViewHolder(itemView);
    }

    /**
     * Creates a new drawable on each call, so every thumbnail gets its own placeholder instance.
     */
    private ColorDrawable createPlaceholder() {
        return new ColorDrawable(context.getResources().getColor(com.video.R.color.background_f0f0f0));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoRecViewHolder vh = (VideoRecViewHolder) holder;
        // Without a cover URL no load is started, and the thumbnail shows the placeholder.
        if (!TextUtils.isEmpty(ListUtil.get(videos.get(position).imageList, 0))) {
            ImageLoader.load(ListUtil.get(videos.get(position).imageList, 0))
                    .placeholder(createPlaceholder())
                    .into(vh.thumbnail);
        } else {
            vh.thumbnail.setImageDrawable(createPlaceholder());
        }
        vh.durationText.setText(videos.get(position).videoTime);
        vh.titleText.setText(videos.get(position).title);
        vh.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads the list at the position captured during bind, so it opens
                // whatever item sits at that index when tapped.
                openVideo(videos.get(position));
                String extra = null;
                // Source type 1 sends extra "2" for a special channel and "0" otherwise, type 4
                // sends "1", and any other type sends a null extra.
                switch (sourceType) {
                    case 1:
                        extra = channel.isSpecial() ? "2" : "0";
                        break;
                    case 4:
                        extra = "1";
                        break;
                }
                LogUploader.sendLogWithExtra("2", "50", extra);

            }
        });

    }

    /**
     * Items tagged TAG_INTEREST or TAG_TUIGUANG open in the second read activity. Others open in
     * the first read activity with the shared player's current position, or 0 when there is no
     * player instance.
     */
    public void openVideo(NewsEntity news) {
        if (isShortVideo(news)) {
            TTNewsSecondReadActivity.gotoActivity(context, news, 2, channel, 2);
        } else {
            int videoPosition = VideoPlayerManager.getInstance() == null ? 0 : VideoPlayerManager.getInstance().getCurrentPosition();
            TTNewsFirstReadActivity.gotoActivity(context, news, TTNewsFirstReadActivity.FROM_WEIXIN_TOPIC, videoPosition, channel, 2);
        }
    }

    /**
     * A null tag counts as not short, so such items take the first read activity path.
     */
    private boolean isShortVideo(NewsEntity news) {
        return (news.tag != null
                && (news.tag.getId() == NewsEntityTag.TAG_INTEREST || news.tag.getId() == NewsEntityTag.TAG_TUIGUANG));
    }

    @Override
    public int getItemCount() {
        // Reads the constructor's list directly, so that list must not be null.
        return videos.size();
    }

    /**
     * Looks up the three views once; rootView is kept so bind can attach the click listener.
     */
    class VideoRecViewHolder extends RecyclerView.ViewHolder {

        final RecyclingImageView thumbnail;
        final TextView durationText, titleText;
        final View rootView;

        public VideoRecViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            thumbnail = (RecyclingImageView) rootView.findViewById(R.id.img_video_default);
            durationText = (TextView) rootView.findViewById(R.id.tv_video_time);
            titleText = (TextView) rootView.findViewById(R.id.tv_video_title);
        }
    }
}
