/*
 * Title bar for the read page, with a back button, an icon, a title and a RelativeLayout holding
 * up to five tag chips. setStyle chooses dark or light colors. Chips read mStyleDark when they are
 * created, so setStyle must run before setData for the chips to match. setData may run once. It
 * shows either the news title, or the name and icon of the type-two subscription, and it adds
 * type-1 subscriptions as chips. After the first layout pass, chips that overlap the title are
 * removed, the remaining chips are re-chained and made visible, and their count is sent as a stat.
 */
package com.evrovan.weixintopic.read.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.log.JsonUtils;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.sub.SubscribeManager;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.ViewCompatUtil;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.imagecache.ImageLoadError;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.transform.ImageOptions;
import com.taltevel.common.imagecache.target.RecyclingImageView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ReadFirstTitleBar extends FrameLayout{
    public interface OnItemClickListener {
        public void onItemClick(SubscribeEntity tag);
        public void onBackClick();
    }

    private View dividerLine;
    private RecyclingImageView mIvIcon;
    private ImageButton mBtnBack;
    private TextView mTvTitle;
    private View mDivider;
    private RelativeLayout mRlTagContainer;
    private boolean hasSetData = false;  //setData能且仅能调用一次
    private boolean mStyleDark;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Caps the chip slots. addTagToLayout ignores any index at or above this value.
     */
    private static final int MAX_TAG_COUNT  = 5;
    /**
     * Holds the view id of each chip slot. Each slot is placed LEFT_OF the id of the slot before
     * it, so a chip must take its id from this array by slot index.
     */
    private final int mIds[] = new int[MAX_TAG_COUNT];
    public ReadFirstTitleBar(Context context) {
        super(context);
        init(context);
    }

    public ReadFirstTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReadFirstTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        View.inflate(context, R.layout.weixin_read_first_titlebar_layout, this);
        initView();
    }

    private void initView() {

        mIvIcon = (RecyclingImageView) findViewById(R.id.weixin_read_first_titlebar_iv_icon);

        mBtnBack = (ImageButton) findViewById(R.id.weixin_read_first_titlebar_btn_back);
        mTvTitle = (TextView) findViewById(R.id.weixin_read_first_titlebar_tv_title);
        mDivider = findViewById(R.id.weixin_read_first_titlebar_divider);
        mRlTagContainer = (RelativeLayout) findViewById(R.id.weixin_read_first_titlebar_layout_recsub);

        mIds[0] = R.id.weixin_read_first_titlebar_tagitem_1;
        mIds[1] = R.id.weixin_read_first_titlebar_tagitem_2;
        mIds[2] = R.id.weixin_read_first_titlebar_tagitem_3;
        mIds[3] = R.id.weixin_read_first_titlebar_tagitem_4;
        mIds[4] = R.id.weixin_read_first_titlebar_tagitem_5;

        mBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnItemClickListener != null){
                    mOnItemClickListener.onBackClick();
                }
            }
        });

        // This is a second divider, separate from mDivider. setStyle hides it in dark mode and
        // shows it in light mode.
        dividerLine = findViewById(R.id.divide_line);
    }

    /**
     * mStyleDark is stored only after the views are recolored. Chips created later read it, but
     * chips that already exist keep their old colors.
     */
    public void setStyle(boolean dark) {
        if(dark){
            mDivider.setBackgroundColor(getResources().getColor(R.color.background_666666));
            mTvTitle.setTextColor(getResources().getColor(R.color.text_f0f0f0));
            ViewCompatUtil.setBackground(mBtnBack, getResources().getDrawable(R.drawable.weixin_pic_news_titlebar_btn_bg));
            mBtnBack.setImageDrawable(getResources().getDrawable(R.drawable.title_back_ic02));


            dividerLine.setVisibility(View.GONE);
        }else{
            mDivider.setBackgroundColor(getResources().getColor(R.color.background_d6d6d6));
            mTvTitle.setTextColor(getResources().getColor(R.color.text_3b67a4));
            ViewCompatUtil.setBackground(mBtnBack, getResources().getDrawable(R.drawable.bottom_btn_bg));
            mBtnBack.setImageDrawable(getResources().getDrawable(R.drawable.bottom_menu_left_ic));

            dividerLine.setVisibility(View.VISIBLE);
        }
        mStyleDark = dark;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * newsEntity must not be null, because it is dereferenced at once. A second call throws before
     * any view changes.
     */
    public void setData(NewsEntity newsEntity){

        if(hasSetData){
            //setData能调用一次
            throw new IllegalStateException("cannot set data twice!");
        }
        hasSetData = true;

        List<SubscribeEntity> subInfos = newsEntity.subInfos;
        // With no subscriptions, the plain news title is shown and cannot be clicked, the icon is
        // hidden, and a keyword count of 0 is reported right away.
        if(ListUtil.isEmpty(subInfos)){
            mTvTitle.setText(newsEntity.title);
            mTvTitle.setClickable(false);
            mIvIcon.setVisibility(GONE);
            statKeywordCount(0);
        }else{
            mTvTitle.setClickable(true);
            SubscribeEntity typeTwoSub = newsEntity.getTypeTwoSubscribe();
            boolean hasTitle = typeTwoSub != null && !TextUtils.isEmpty(typeTwoSub.name);//存在第2级公众号
            if(!hasTitle){  //如果一个公众号都没有
                // The icon is hidden here, so the title's side margins are dropped to zero so the
                // title does not keep empty space.
                MarginLayoutParams pm = (MarginLayoutParams) mTvTitle.getLayoutParams();// 调整间距
                pm.leftMargin = 0;
                pm.rightMargin = 0;
                mIvIcon.setVisibility(View.GONE);
            }
            // needTrim is true when at least one type-1 tag passed the filter, and the
            // subscription name is then shortened to leave room for the chips.
            final boolean needTrim = addTags(subInfos);
            if(hasTitle) {
                final SubscribeEntity subscribe = typeTwoSub;
                String title = subscribe.name;
                // For example, the 10-character name "ABCDEFGHIJ" becomes "ABCDEFGH..." when chips
                // are present.
                mTvTitle.setText(needTrim ? trimTitle(title) : title);
                loadIcon(subscribe);
                mTvTitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(subscribe);
                            // The log call and markRead run only when a listener is set.
                            LogUploader.sendLog("3","2");
                            SubscribeManager.getInstance().markRead(subscribe, "article_detail");
                        }
                    }
                });
            }
        }
    }

    /**
     * 设置感兴趣数据，或者推荐公众号
     * @param tags 可能是感兴趣，可能是推荐公众号
     * return true说明显示了至少一个兴趣或者公众号
     */
    private boolean addTags(List<SubscribeEntity> tags) {
        // Clears chips left by any earlier layout before new ones are added.
        mRlTagContainer.removeAllViews();
        boolean hasRecTag   = false;
        int mIndex = 0;
        for(SubscribeEntity tag : tags){
            // Only type-1 entries with a non-blank name become chips, so a name made only of
            // spaces is skipped. Entries beyond the fifth still set hasRecTag, but addTagToLayout
            // does not add them.
            if(tag.type == 1 && !TextUtils.isEmpty(tag.name) && !TextUtils.isEmpty(tag.name.trim())){
                View view = createTagView(tag);
                // Chips are added INVISIBLE so they take part in layout and get real positions
                // before the overlap check decides which to show.
                addTagToLayout(view, mIndex++, false);
                hasRecTag = true;
            }
        }
        if(hasRecTag){
            // Waits for a layout pass so window positions are known. The listener removes itself
            // first, so this check runs only once.
            mRlTagContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewCompatUtil.removeOnGlobalLayoutListener(mRlTagContainer.getViewTreeObserver(), this);
                    int[] titlePosition = new int[2];
                    int[] viewPosition = new int[2];
                    mTvTitle.getLocationInWindow(titlePosition);
                    List<View> lsVisiable = new LinkedList<View>();
                    // Child 0 is anchored to the right edge and each higher index sits further
                    // left, so this loop walks from the leftmost chip to the rightmost.
                    for(int i=mRlTagContainer.getChildCount()-1;i>=0;i--){
                        View childView = mRlTagContainer.getChildAt(i);
                        childView.getLocationInWindow(viewPosition);

                        // For example, a title at x=20 with width 200 ends at 220. A chip starting
                        // at 210 is removed, and a chip starting at 230 is kept.
                        if(viewPosition[0] < titlePosition[0]+mTvTitle.getWidth()){ //挤出标题了，删除view
                            mRlTagContainer.removeView(childView);
                        }else{
                            lsVisiable.add(childView);
                        }
                    }

                    // removeAllViews must come first: addView fails for a view that still has a
                    // parent. Re-adding reassigns the slot ids so the LEFT_OF chain starts again
                    // from the right edge. lsVisiable is ordered leftmost first, so it is re-added
                    // from its end, rightmost first.
                    if(lsVisiable.size() > 1){
                        mRlTagContainer.removeAllViews();
                        for(int j=0;j<lsVisiable.size(); j++){
                            addTagToLayout(lsVisiable.get(lsVisiable.size() - 1 - j), j, true);
                        }
                    }else if(lsVisiable.size() == 1){
                        // A single remaining chip keeps its id and rules. It only needs to be made
                        // visible. When no chip is left, nothing is shown.
                        lsVisiable.get(0).setVisibility(VISIBLE);
                    }

                    // The count reflects only the chips still shown, so it is 0 when every chip
                    // overlapped the title.
                    int count = lsVisiable.size();
                    statKeywordCount(count);
                }
            });

        }else{
            statKeywordCount(0);
        }
        return hasRecTag;
    }

    /**
     * Sends the count both to the UmengStats event and to LogUploader, with the same map as a JSON
     * extra.
     */
    private void statKeywordCount(int count) {
        HashMap<String, String> valueMap = new HashMap<>();
        valueMap.put("count", "" + count);
        UmengStats.onEventWithMap("weixin_subscribe_readpage_keyword", valueMap);
        LogUploader.sendLogWithExtra("3", "3", JsonUtils.toJson(valueMap).toString());
    }

    @NonNull
    private View createTagView(final SubscribeEntity subscribe) {
        // Inflated with no parent, so the layout params come only from addTagToLayout.
        TextView view =  (TextView) LayoutInflater.from(getContext()).inflate(R.layout.weixin_read_first_titlebar_tagitem_layout, null);
        if(mStyleDark){
            view.setTextColor(getResources().getColorStateList(R.color.weixin_pic_news_titlebar_txt_selector));
            ViewCompatUtil.setBackground(view, getResources().getDrawable(R.drawable.weixin_pic_news_titlebar_tag_selector));
        }else{
            view.setTextColor(getResources().getColorStateList(R.color.weixin_read_first_titlebar_txt_selector));
            ViewCompatUtil.setBackground(view, getResources().getDrawable(R.drawable.weixin_read_first_titlebar_tag_selector));
        }

        view.setText(subscribe.name);
        // The entity is stored on the view so it can be read back from the chip.
        view.setTag(subscribe);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logging and markRead also run only when a listener is set.
                if(mOnItemClickListener != null){
                    mOnItemClickListener.onItemClick(subscribe);
                    LogUploader.sendLog("3","1");
                    SubscribeManager.getInstance().markRead(subscribe, "article_detail");
                }
            }
        });
        return view;
    }

    /**
     * Names of 9 or more characters keep their first 8 characters plus "...". For example,
     * "ABCDEFGHI" becomes "ABCDEFGH...", while an 8-character name is left unchanged.
     */
    private String trimTitle(String title) {
        return title.length() >= 9 ? title.substring(0, 8) + "..." : title;
    }

    /**
     * Indexes at or above mIds.length are dropped silently. Slot 0 is aligned to the parent's
     * right edge, each later slot sits LEFT_OF the slot before it, and every slot gets a 6dp left
     * margin.
     */
    private void addTagToLayout(View view, int index, boolean visible){
        if(index < mIds.length){
            RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pm.leftMargin = DensityUtil.dp2px(6.0F);
            view.setId(mIds[index]);
            view.setVisibility(visible?VISIBLE:INVISIBLE);
            if(index == 0){
                pm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }else{
                pm.addRule(RelativeLayout.LEFT_OF, mIds[index-1]);
            }
            pm.addRule(RelativeLayout.CENTER_VERTICAL);
            mRlTagContainer.addView(view, pm);
        }
    }

    /**
     * Hides the icon when the subscription has no tag or the icon URL is empty. Otherwise it shows
     * a placeholder while loading, and a separate drawable when the load fails with
     * HttpFileNotFound.
     */
    private void loadIcon(@NonNull final SubscribeEntity subscribe) {
        if(subscribe.tag == null || TextUtils.isEmpty(subscribe.tag.icon)){
            mIvIcon.setVisibility(View.GONE);
        }else{
            mIvIcon.setVisibility(View.VISIBLE);
            ImageLoader.load(subscribe.tag.icon)
                    .placeholder(R.drawable.pic_default03)
                    .error(R.drawable.pic_default04, ImageLoadError.HttpFileNotFound)
                    .options(ImageOptions.getDefault())
                    .into(mIvIcon);
        }
    }
}
