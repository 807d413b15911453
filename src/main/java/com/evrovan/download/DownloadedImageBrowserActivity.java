/*
 * Shows the downloaded pictures one per swipe page, with an "n/total" title, opening at the page
 * named by the key.position extra. The pager and the title both read the list held by
 * DownloadedImageListActivity.instance, so that activity must still exist when this one opens. A
 * page's file is decoded when the pager builds the page, and its view is removed when the pager
 * destroys it.
 */
package com.evrovan.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.DensityUtil;

import java.util.List;

/**
 * The downloaded pictures of the grid that opened it, one per page, starting at extra key.position.
 */
public class DownloadedImageBrowserActivity extends BaseActivity {
    private List<DownloadItem> pictures;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_image_browser);
        pictures = DownloadedImageListActivity.instance.getDownloadedPicLists();
        titleView = (TextView) findViewById(R.id.title_tv);
        findViewById(R.id.back_btn).setOnClickListener(v -> finishWithDefaultAnim());
        ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pictures.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so a page matches
                // only its own view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(DownloadedImageBrowserActivity.this);
                image.setImageBitmap(decode(pictures.get(position).getFilePath()));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        int position = getIntent().getIntExtra("key.position", 0);
        pager.setCurrentItem(position);
        // Needed because setCurrentItem fires onPageSelected only when the page changes, so
        // opening at page 0 would otherwise leave the title empty.
        showTitle(position);
    }

    private void showTitle(int position) {
        // Positions start at zero, so page 0 of 5 shows "1/5".
        titleView.setText((position + 1) + "/" + pictures.size());
    }

    /** Sampled down to about the screen's width. */
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The width ratio uses integer division and is at least 1. A 3000-pixel-wide file on a
        // 1080-pixel screen gives 2, which decodes about 1500 wide. A file narrower than the
        // screen gives 0, which is raised to 1 for full size.
        options.inSampleSize = Math.max(1, options.outWidth / DensityUtil.getScreenWidth());
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
