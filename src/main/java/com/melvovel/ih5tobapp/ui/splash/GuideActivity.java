/*
 * Shows first-run guide pages: three full-screen images in a ViewPager with a row of indicator
 * dots. The sign-in container, which opens InputPhoneActivity, appears only on the last page. A
 * terms link opens the service-agreement popup. If there is no network when the layout is ready,
 * it only shows a toast; the pager, dots and click listeners are never set up. initViewPager must
 * run before initIndicator, because the dot count comes from mImages.
 */
package com.melvovel.ih5tobapp.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.ui.signin.InputPhoneActivity;
import com.melvovel.ih5tobapp.util.MyUtils;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.view.ServiceAgreementPop;
import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements View.OnClickListener {
    private Button mSignInOnBtn;
    private FrameLayout mSignInContainer;
    private ViewPager mSignInViewPager;
    private LinearLayout mIndicatorLl;
    private FrameLayout mActivityContainer;
    private TextView mTermsTv;

    /**
     * Drawable ids for the pages. The adapter, the dot count and the last-page check all read this
     * list, so adding an id adds a page and a dot.
     */
    private List<Integer> mImages;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void findView() {
        mActivityContainer = findViewById(R.id.activity_container);
        mSignInContainer = findViewById(R.id.sign_in_container);
        mSignInOnBtn = findViewById(R.id.sign_in_on_btn);
        mTermsTv = findViewById(R.id.terms_tv);


        mSignInViewPager = findViewById(R.id.sign_in_view_pager);
        mIndicatorLl = findViewById(R.id.indicator_ll);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // Logs the connectivity state. The same check is made again just below to choose the
        // branch.
        KLog.i("NetWork:  " + MyUtils.isConnected());

        if (!MyUtils.isConnected()) {
            ToastUtils.showShortToast("网络不可用，请检查网络状况！");
        } else {

            initUI();
            initListener();
        }
    }

    private void initUI() {
        initViewPager();
        initIndicator();
        // Starts hidden because page 0 is shown first; onPageSelected reveals it only on the last
        // page.
        mSignInContainer.setVisibility(View.GONE);
    }

    private void initViewPager() {
        mImages = new ArrayList<>();

        mImages.add(R.drawable.guide1);
        mImages.add(R.drawable.guide2);
        mImages.add(R.drawable.guide3);

        mSignInViewPager.setAdapter(new Adapter());
        mSignInViewPager.setCurrentItem(0);
        mSignInViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switchToPoint(position);
                // With three images, only position 2 shows the sign-in container. Going back from
                // it hides the container again.
                if (position == mImages.size() - 1) {
                    mSignInContainer.setVisibility(View.VISIBLE);
                } else {
                    mSignInContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Adds one dot per image, all sharing one layout params object with 10 px side margins. The
     * selector drawable draws each dot by its enabled state.
     */
    private void initIndicator() {
        // Clears old dots so calling this again does not add duplicates.
        mIndicatorLl.removeAllViews();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 0, 10, 0);
        for (int i = 0; i < mImages.size(); i++) {
            ImageView imageView = new ImageView(this);

            imageView.setLayoutParams(lp);
            imageView.setImageResource(R.drawable.selector_splash_point);

            mIndicatorLl.addView(imageView);
        }
        switchToPoint(0);
    }

    /**
     * Disables every dot, then enables the one at index. The index must be less than the dot
     * count, or getChildAt returns null.
     */
    private void switchToPoint(int index) {
        for (int i = 0; i < mIndicatorLl.getChildCount(); i++) {
            mIndicatorLl.getChildAt(i).setEnabled(false);
        }
        mIndicatorLl.getChildAt(index).setEnabled(true);
    }

    private void initListener() {
        mTermsTv.setOnClickListener(this);
        mSignInOnBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_on_btn:
                startActivity(new Intent(this, InputPhoneActivity.class));
                break;
            case R.id.terms_tv:
                KLog.i("terms");
                showTerms();
                break;
        }
    }

    private void showTerms() {
        ServiceAgreementPop serviceAgreementPop = new ServiceAgreementPop();
        serviceAgreementPop.showPop(this);
    }

    /**
     * Creates a fresh ImageView for each page and removes it when the pager lets the page go, so
     * the pager holds only the pages it keeps around.
     */
    private class Adapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Returns 0 until initViewPager has filled mImages.
            return mImages == null ? 0 : mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches by identity, because instantiateItem returns the view itself as the page
            // key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(GuideActivity.this);
            // FIT_XY stretches each image to fill the page, ignoring aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(mImages.get(position));

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
