/*
 * Base for both main tabs. It binds the shared frag_main layout and builds a 4-column grid of app
 * items with 6dp vertical spacing. A click on an item opens its play URL in WebViewActivity, and
 * pull-to-refresh calls requestData. initialize runs initUI before initListener; subclasses that
 * override either call super first, so the adapter and mActivity exist before they use them.
 */
package com.melvovel.ih5tobapp.ui.main;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.base.BaseFragment;
import com.melvovel.ih5tobapp.base.BaseRecyclerViewAdapter;
import com.melvovel.ih5tobapp.bean.api.AppDetailBean;
import com.melvovel.ih5tobapp.ui.web.WebViewActivity;
import com.melvovel.ih5tobapp.util.MyUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class MainBaseFragment extends BaseFragment {

    protected TextView mCompanyNameTv;
    /**
     * Kept as a field so delete mode can swap in a no-op listener and later restore this one.
     */
    protected BaseRecyclerViewAdapter.OnItemClickListener mItemClickListener;
    protected MainActivity mActivity;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView mRv;
    protected GridLayoutManager mLayoutManager;
    protected AppAdapter mAdapter;
    protected FrameLayout mRvContainer;
    protected TextView mFinishDeleteTv;
    /**
     * Starts empty so resetData and the click handler work before the first response; subclasses
     * replace the reference with each loaded list.
     */
    protected List<AppDetailBean> mDatas = new ArrayList<>();
    protected ImageButton mQrcodeIv;
    protected ImageButton mPersonalInfoIv;

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_main;
    }

    @Override
    protected void findView() {
        mPersonalInfoIv = (ImageButton) findViewById(R.id.personal_info_iv);
        mQrcodeIv = (ImageButton) findViewById(R.id.qrcode_iv);
        mCompanyNameTv = (TextView) findViewById(R.id.company_name_tv);
        mRvContainer = (FrameLayout) findViewById(R.id.rv_container);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipRefreshLayout);
        mRv = (RecyclerView) findViewById(R.id.main_rv);
        mFinishDeleteTv = (TextView) findViewById(R.id.finish_delete_tv);
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // The UI must exist before listeners are attached to its views.
        initUI();
        initListener();
    }

    protected void initUI() {
        //设置刷新的进度条的颜色
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        // 获取父activity
        mActivity = (MainActivity) getActivity();

        // 设置网格布局的adapter
        mAdapter = new AppAdapter();
        mRv.setAdapter(mAdapter);

        // 设置GridLayoutManager
        mLayoutManager = new GridLayoutManager(mActivity, 4);
        mRv.setLayoutManager(mLayoutManager);

        // 设置ReclerView间隔
        mRv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // 6dp above and below each item, none at the sides.
                outRect.set(0, MyUtils.dp2px(6.0F), 0, MyUtils.dp2px(6.0F));
            }
        });

        // 设置item的点击事件
        mItemClickListener = new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int index) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The adapter position is used directly on mDatas, so item positions must match
                // the list order.
                intent.putExtra("url", mDatas.get(index).getPlay_url());
                startActivity(intent);
            }
        };
        mAdapter.setOnItemClickListener(mItemClickListener);
    }

    protected void initListener() {
        //刷新监听
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads through the subclass's own requestData.
                requestData();
            }
        });
    }

    /**
     * Each tab loads its own list here; it is also the pull-to-refresh action.
     */
    public abstract void requestData();
}
