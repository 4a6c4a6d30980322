/*
 * Shows a swipeable full-screen gallery of the images passed in the starting intent, opened at a
 * given index, with a "position/count" indicator. onLayoutFinished reads img_urls, img_index and
 * img_type, then builds the pager adapter before the indicator, because the indicator reads the
 * adapter's count and selects the starting page. Each page is a zoomable PhotoView that Glide
 * loads from a URI, and tapping the photo pops the activity through ActivityManager.
 */
package com.melvovel.ih5tobapp.ui.platform;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ImgApi;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.util.ActivityManager;

import java.io.File;
import java.util.List;

public class ImageDetailActivity extends BaseActivity {

    private ViewPager mImgDetailVp;
    private TextView mImgDetailIndicatorTv;
    private List<String> mDatas;
    private String mImgType;
    private Adapter mAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_img_detail;
    }

    @Override
    protected void findView() {
        mImgDetailVp = findViewById(R.id.img_detail_vp);
        mImgDetailIndicatorTv = findViewById(R.id.img_detail_indicator_tv);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // From Lollipop on, the layout is drawn behind a transparent status bar so the images can
        // fill the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // May be null when the extra is missing; getCount then returns 0 and the pager is empty.
        mDatas = getIntent().getStringArrayListExtra("img_urls");
        int index = getIntent().getIntExtra("img_index", 0);
        mImgType = getIntent().getStringExtra("img_type");
        initViewPager();
        initIndicator(index);
    }

    private void initViewPager() {
        mAdapter = new Adapter();
        mImgDetailVp.setAdapter(mAdapter);
    }

    private void initIndicator(int index) {
        // The indicator is 1-based. Example: index 2 of five images shows "3/5".
        mImgDetailIndicatorTv.setText((index + 1) + "/" + mAdapter.getCount());
        mImgDetailVp.setCurrentItem(index);
        // Only onPageSelected is used, to keep the indicator in step with swipes.
        mImgDetailVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mImgDetailIndicatorTv.setText((position + 1) + "/" + mAdapter.getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    class Adapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero pages, so instantiateItem is never asked for a position.
            return mDatas == null ? 0 : mDatas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the PhotoView itself as the page key, so a plain identity
            // check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(ImageDetailActivity.this);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(ImageView view, float x, float y) {
                    ActivityManager.getInstance().popActivity();
                }
            });
            Uri imageUri;
            // img_type picks how each string becomes a URI: "img_net" builds a URL from an image
            // id, "img_file" treats it as a local file path, and anything else, null included, is
            // parsed as a URI as it stands.
            if ("img_net".equals(mImgType)) {
                imageUri = Uri.parse(ImgApi.getImageUrl(mDatas.get(position)));
            } else if ("img_file".equals(mImgType)) {
                imageUri = Uri.fromFile(new File(mDatas.get(position)));
            } else {
                imageUri = Uri.parse(mDatas.get(position));
            }
            Glide.with(container)
                    .load(imageUri)
                    .into(photoView);
            // The view must be added to the container before it is returned as the key that
            // destroyItem later removes.
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
