/*
 * Opens a full-screen black pager of image URLs passed in the intent. Pages are created on demand,
 * each loading its URL with a placeholder and finishing the activity when tapped. The pager starts
 * at the given index, and a missing list closes the activity at once.
 */
package com.evrovan.weixintopic.read;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.view.WXCustomViewPager;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.target.RecyclingImageView;

import java.util.ArrayList;

/**
 * The article's pictures one per page, opened by the page script on a picture tap. A tap closes
 * it.
 */
public class ImageDetailActivity extends BaseActivity {

    private static final String KEY_IMAGES = "images";
    private static final String KEY_INDEX = "index";

    /**
     * index is the page shown first. The activity opens with a fade-in while the caller stays in
     * place.
     */
    public static void gotoActivity(Activity activity, ArrayList<String> images, int index) {
        Intent intent = new Intent(activity, ImageDetailActivity.class);
        intent.putStringArrayListExtra(KEY_IMAGES, images);
        intent.putExtra(KEY_INDEX, index);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_move);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> images = getIntent().getStringArrayListExtra(KEY_IMAGES);
        // Without a list there is nothing to page through, and return skips setting up the view.
        if (images == null) {
            finish();
            return;
        }
        WXCustomViewPager pager = new WXCustomViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own view, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                RecyclingImageView image = new RecyclingImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // The view is added to the container before the load starts, so the pager can show
                // the placeholder straight away.
                container.addView(image);
                ImageLoader.load(images.get(position)).placeholder(R.drawable.pic_default03).into(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the page's view when it leaves the pager's kept range. The view is
                // created anew if the user swipes back.
                container.removeView((View) object);
            }
        });
        // Set before the pager is attached, so the first page drawn is the tapped picture.
        pager.setCurrentItem(getIntent().getIntExtra(KEY_INDEX, 0));
        setContentView(pager);
    }
}
