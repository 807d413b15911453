/*
 * Title bar variant that shows a subscribe button instead of tag chips. setData picks one of two
 * states: an empty state that hides the icon, count and title and disables the button, or a
 * subscription state that shows the icon and shortened name and wires up clicks. The button stays
 * disabled until setSubscribeInfo, updateSubscribeState or a setSubBtn method enables it in
 * subscribed, subscribable or loading mode. Each click handler first logs an event and then calls
 * the TitleBarListener if one is set.
 */
package com.evrovan.weixintopic.read.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.sub.SubscribeButtonController;
import com.evrovan.weixintopic.sub.SubscribeInfo;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.imagecache.ImageLoadError;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.transform.ImageOptions;
import com.taltevel.common.imagecache.target.RecyclingImageView;

import java.util.List;

public class ReadFirstTitleBar2 extends FrameLayout{
    public interface TitleBarListener {

        public void onTitleClick(SubscribeEntity subscribeEntity);

        public void onSubscribeClick(SubscribeEntity subscribeEntity);

        public void onBackClick();
    }

    private RecyclingImageView mIvIcon;
    private ImageButton mBtnBack;
    private TextView mTvTitle;
    private TextView mTvNumber;
    private SubscribeButtonController mSubBtn;
    private ViewGroup mTitleContainer;

    private TitleBarListener mOnItemClickListener;
    public ReadFirstTitleBar2(Context context) {
        super(context);
        init(context);
    }

    public ReadFirstTitleBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReadFirstTitleBar2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        View.inflate(context, R.layout.weixin_read_first_titlebar_layout2, this);
        initView();
    }

    private void initView() {

        mIvIcon = (RecyclingImageView) findViewById(R.id.weixin_read_first_titlebar_iv_icon);
        mTitleContainer = (ViewGroup) findViewById(R.id.weixin_read_first_titlebar_title_container);

        mBtnBack = (ImageButton) findViewById(R.id.weixin_read_first_titlebar_btn_back);
        mTvTitle = (TextView) findViewById(R.id.weixin_read_first_titlebar_tv_title);
        mTvNumber = (TextView) findViewById(R.id.weixin_read_first_titlebar_tv_number);

        //subbtn
        Button btnsub = (Button) findViewById(R.id.weixin_sublist_btn);
        ProgressBar subpb = (ProgressBar) findViewById(R.id.weixin_sublist_pb);

        // The controller owns the button and its progress bar. This view only switches the
        // controller's enabled state and mode.
        mSubBtn = new SubscribeButtonController(getContext(), btnsub, subpb);

        mBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnItemClickListener != null){
                    mOnItemClickListener.onBackClick();
                }
            }
        });
    }

    public void setOnItemClickListener(TitleBarListener onItemClickListener){
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * The title container and the back button stay as they are, and any click listeners set by an
     * earlier setStateGzh call are kept.
     */
    private void setStateEmptyTitle(){
        mIvIcon.setVisibility(GONE);
        mTvNumber.setVisibility(GONE);
        mTvTitle.setVisibility(GONE);
        mSubBtn.setEnabled(false);
    }

    /**
     * The button is left disabled here. The subscriber count stays hidden until setSubscribeInfo
     * shows it.
     */
    private void setStateGzh(final SubscribeEntity subscribe) {
        mIvIcon.setVisibility(VISIBLE);
        mTvTitle.setVisibility(VISIBLE);
        mSubBtn.setEnabled(false);

        loadIcon(subscribe);
        mTvTitle.setText(trimTitle(subscribe.name));

        // Both button actions log before checking the listener, so the events are recorded even
        // when no listener is set.
        mSubBtn.setListener(new SubscribeButtonController.ButtonActionListener() {
            @Override
            public void onSubscribeClick() {
                LogUploader.sendLog("5", "12");
                if(mOnItemClickListener != null){
                    mOnItemClickListener.onSubscribeClick(subscribe);
                }
            }

            @Override
            public void onDetailClick() {
                LogUploader.sendLog("5", "13");
                if(mOnItemClickListener != null){
                    mOnItemClickListener.onTitleClick(subscribe);
                }
            }
        });


        // One listener is shared by the icon and the title container, so tapping either one opens
        // the title target.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUploader.sendLog("5", "11");
                if(mOnItemClickListener != null){
                    mOnItemClickListener.onTitleClick(subscribe);
                }
            }
        };

        mIvIcon.setOnClickListener(listener);
        mTitleContainer.setOnClickListener(listener);
    }

    /**
     * Each of these three setters enables the button before switching its mode, so any of them
     * undoes the disabled state set by setData.
     */
    public void setSubBtnSubable(){
        mSubBtn.setEnabled(true);
        mSubBtn.showSubscribe();
    }

    public void setSubBtnSubed(){
        mSubBtn.setEnabled(true);
        mSubBtn.showGoToDetail();
    }

    public void setSubBtnLoading(){
        mSubBtn.setEnabled(true);
        mSubBtn.showLoading();
    }

    /**
     * Uses the same rule as ReadFirstTitleBar: names of 9 or more characters keep their first 8
     * characters plus "...".
     */
    private String trimTitle(String title) {
        return title.length() >= 9 ? title.substring(0, 8) + "..." : title;
    }

    /**
     * Unlike ReadFirstTitleBar, this method has no once-only guard. Each call re-applies one of
     * the two states.
     */
    public void setData(NewsEntity newsEntity){

        List<SubscribeEntity> subInfos = newsEntity.subInfos;
        if(ListUtil.isEmpty(subInfos)){
            setStateEmptyTitle();
        }else{
            SubscribeEntity typeTwoSub = newsEntity.getTypeTwoSubscribe();
            boolean hasTitle = typeTwoSub != null && !TextUtils.isEmpty(typeTwoSub.name);//存在第2级公众号
            if(!hasTitle){  //如果一个公众号都没有
                setStateEmptyTitle();
            }else{
                setStateGzh(typeTwoSub);
            }
        }

    }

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

    /**
     * subscribeinfo must not be null. An isSubscribed value of 1 shows the subscribed mode and any
     * other value shows the subscribable mode. The count is formatted into the
     * weixin_sublist_subnumber string.
     */
    public void setSubscribeInfo(SubscribeInfo subscribeinfo){
        if(subscribeinfo.getIsSubscribed() == 1){
            setSubBtnSubed();
        }else{
            setSubBtnSubable();
        }

        mTvNumber.setVisibility(View.VISIBLE);
        mTvNumber.setText(getContext().getString(R.string.weixin_sublist_subnumber, subscribeinfo.getSubscribeNum()));
    }

    /**
     * Follows the same rule as setSubscribeInfo but leaves the subscriber count unchanged.
     */
    public void updateSubscribeState(int issub){
        if(issub == 1){
            setSubBtnSubed();
        }else{
            setSubBtnSubable();
        }
    }
}
