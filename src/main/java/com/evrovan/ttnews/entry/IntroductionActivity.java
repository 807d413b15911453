/*
 * Shows introduction pages in a ViewPager, one image per entry of introduceIcons. onCreate sets
 * the layout and calls initViews, which fetches the inflater and pager, turns off the pager's own
 * state saving, builds a new adapter and attaches the page listener. Each page is inflated from
 * adapter_splash, and only the last position shows the experience button and gets a fixed
 * background color.
 */
package com.evrovan.ttnews.entry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.SplashActivity;

public class IntroductionActivity extends BaseActivity {

    /**
     * Drawable resource ids, one per page; the same array decides which position counts as the
     * last page.
     */
    private Integer[] introduceIcons = {};
    private Context context;
    private ViewPager viewpager;
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduce);
        context = this;
        initViews();
    }

    /**
     * Opens the main activity through SplashActivity and then writes false under the
     * has_introduced_2 preference key; it does not finish this activity itself.
     */
    private void gotoEntryActivity() {
        SplashActivity.gotoMainActivity(this);
        SogouPreferences.getInstance().setBoolean("has_introduced_2", false);
    }

    private void initViews() {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewpager = (ViewPager) findViewById(R.id.pagger);
        // The pager neither saves nor restores its own state, so after recreation it starts from
        // whatever page setAdapter selects.
        viewpager.setSaveEnabled(false);
        setAdapter(introduceIcons);
        viewpager.setOnPageChangeListener(onPageChangeListener);
    }

    private void initBannerStrip(int pagesize) {
    }

    /////////////////////////////////////////////////////////
    //                    viewpage                         //
    /////////////////////////////////////////////////////////
    private ViewPagerAdapter mAdapter;

    /**
     * Each call builds a fresh adapter rather than notifying the old one, because getItemPosition
     * keeps the default POSITION_UNCHANGED and existing pages would stay in place; the pager then
     * returns to page 0.
     */
    public void setAdapter(Integer[] imageUrls) {
        this.mAdapter = new ViewPagerAdapter(imageUrls);
        viewpager.setAdapter(mAdapter);
        initBannerStrip(imageUrls.length);
        viewpager.setCurrentItem(0);
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    class ViewPagerAdapter extends PagerAdapter {
        Integer[] icons;

        public ViewPagerAdapter(Integer[] icons) {
            this.icons = icons;
        }

        @Override
        public int getCount() {
            // Equals icons.length for any array; an empty array gives a pager with no pages.
            return icons.length > 0 ? icons.length : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent, so layout_ attributes on the layout's root are ignored
            // and addView below gives the page the container's default params.
            View view = inflater.inflate(R.layout.adapter_splash, null, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_introduce);
            imageView.setImageResource(icons[position]);
            // Compared with introduceIcons rather than icons: with three icons only position 2 is
            // last, so only it gets the button and the background color.
            boolean isLast = (position == introduceIcons.length - 1);
            Button btnExperience = (Button) view.findViewById(R.id.btn_experience);
            bindButton(btnExperience, position);
            if (isLast) {
                view.setBackgroundColor(0xfff2ece8);
            }
            container.addView(view);
            return view;
        }

        /**
         * The button is VISIBLE on the last page and GONE elsewhere, so it takes no space on
         * earlier pages.
         */
        private void bindButton(Button button,int position) {
            boolean isLast = (position == introduceIcons.length - 1);
            button.setVisibility(isLast ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match test and
            // destroyItem can cast the object back to a View.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
