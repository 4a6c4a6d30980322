/*
 * Shows the user's push messages in a paged list with pull-to-refresh, and opens a full-screen
 * popup with one message when a row is tapped. onLayoutFinished sets the paging state and makes
 * the first request. requestData then fetches mPageCount messages at mOffset, replaces or appends
 * them in the adapter, and switches the footer between its loading and end states. Paging state
 * (mOffset, mAlreadyEnd) is shared by the refresh listener, the network callbacks and a scroll
 * listener that fires once, all on the main thread. Each full page installs that scroll listener,
 * which calls requestData again when the list reaches the bottom.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.base.BaseRecyclerViewAdapter;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.SystemMsgBean;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.view.SysMsgFootView;
import com.melvovel.ih5tobapp.view.TopBar;
import com.socks.library.KLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.reactivestreams.Subscription;

public class SystemMsgActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Popup for the tapped message. A new one replaces it on every tap, and onClick dismisses it,
     * so onClick only works after a popup has been shown.
     */
    private PopupWindow mPw;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_sys_msg;
    }

    /*================================
     * X - UI
     ===============================*/
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TopBar mTopBar;
    private RecyclerView mRv;

    /**
     * Footer added to the adapter. It is hidden between loads, shown as a loading indicator while
     * a later page loads, and shown as the end marker once a short page arrives.
     */
    private SysMsgFootView mFootView;

    @Override
    protected void findView() {
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mTopBar = findViewById(R.id.top_bar);
        mRv = findViewById(R.id.rv);
    }

    /*================================
     * A - Adapter
     ===============================*/
    private Adapter mAdapter;

    /*================================
     * L - Layout
     ===============================*/

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        initUI();
        initListener();

        // Page size is fixed at 10, and a reply with fewer items marks the end of the list.
        mPageCount = 10;// 固定消息数量为10
        mAlreadyEnd = false;
        mOffset = 0;


        // 请求数据
        requestData();

    }

    /**
     * True once a page came back shorter than mPageCount, and reset by pull-to-refresh. While it
     * is set, onSucceed no longer writes data into the adapter.
     */
    private boolean mAlreadyEnd;
    /**
     * Starts at 0 and grows by one after each full page, so it counts pages, not items: after two
     * full pages of 10 it is 2.
     */
    private int mOffset;                // 分页偏移量
    private int mPageCount;             // 单页请求数量


    private void initUI() {
        // swipe
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        // rv
        mRv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new Adapter();
        mRv.setAdapter(mAdapter);

        // footer
        mFootView = new SysMsgFootView(this);
        // Hidden at first, because the first load shows the swipe spinner instead.
        mFootView.setVisibility(View.GONE);
        mAdapter.addFooterView(mFootView);
    }

    private void initListener() {


        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts paging from the first page. With mOffset at 0, onSucceed
                // replaces the list instead of appending to it.
                mOffset = 0;
                mAlreadyEnd = false;
                requestData();
            }
        });

        mAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int pos) {
                showPopWindow(itemView,pos);
            }
        });

    }

    private void requestData() {

        KLog.i();
        ApiManager.getInstance().getApi()
                .getPushMsgs(
                        mPageCount,
                        mOffset
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Subscription>() {
                    @Override
                    public void accept(Subscription subscription) throws Exception {
                        // There are three cases. The first load (offset 0, spinner off) turns the
                        // spinner on. Pull-to-refresh (offset 0, spinner already on) and any later
                        // page (offset above 0) show the footer as the loading indicator instead.
                        if (!(mOffset == 0 && mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing())) {// 如果不是第一页，或已处于刷新状态
                            mFootView.setVisibility(View.VISIBLE);
                            setFootWidthMatchParent();
                        } else {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    }
                })
                .subscribe(new NetConsumer<List<SystemMsgBean>>() {
                    @Override
                    protected void onSucceed(ApiResponse<List<SystemMsgBean>> response, List<SystemMsgBean> data) {

                        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }

                        if (!mAlreadyEnd) {
                            if (mOffset == 0)
                                mAdapter.setData(data);
                            else
                                mAdapter.addDatas(data);
                        }


                        // Example with mPageCount 10: a reply of 7 items ends paging and shows the
                        // footer's end state. A reply of exactly 10 advances mOffset and hides the
                        // footer, since more may follow.
                        if (data.size() < mPageCount) {
                            mAlreadyEnd = true;
                            mFootView.toEnd();
                            mFootView.setVisibility(View.VISIBLE);
                            setFootWidthMatchParent();
                        } else {
                            mAlreadyEnd = false;
                            mOffset++;

                            mFootView.hasMoreData();
                            mFootView.setVisibility(View.GONE);
                        }


                        // The next page is requested when the list can no longer scroll down, and
                        // only after a full page came back. One listener at a time, and it asks
                        // once, so a page is requested once.
                        if (data.size() == mPageCount) {
                            // Clears every scroll listener on mRv, not only earlier ones added
                            // here, before adding the new one.
                            mRv.clearOnScrollListeners();
                            mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                    // canScrollVertically(1) turns false when the list cannot move
                                    // further down, that is, when the bottom is reached.
                                    if (!recyclerView.canScrollVertically(1)) {
                                        recyclerView.removeOnScrollListener(this);
                                        requestData();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    protected void onFailed(ApiResponse<List<SystemMsgBean>> response) {
                        super.onFailed(response);
                        // A failure stops whichever indicator was on and leaves mOffset and
                        // mAlreadyEnd unchanged. The scroll listener already removed itself, so
                        // the next load comes from a pull-to-refresh.
                        mSwipeRefreshLayout.setRefreshing(false);
                        mFootView.setVisibility(View.GONE);
                    }
                }, new ErrorConsumer() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        super.accept(throwable);
                        // Errors thrown in the stream get the same cleanup as failed responses.
                        mSwipeRefreshLayout.setRefreshing(false);
                        mFootView.setVisibility(View.GONE);
                    }
                });

    }


    private void showPopWindow(View itemView, int pos) {


        // Inflated with a null parent, so the popup's own size applies: MATCH_PARENT both ways,
        // covering the window.
        View popView = LayoutInflater.from(this).inflate(R.layout.pop_sys_msg, null);

        mPw = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mPw.setFocusable(true);
        mPw.setOutsideTouchable(true);
        // Focusable lets the popup take the back key. The background drawable fills it with black
        // at alpha 0x66 of 255 (about 40%), dimming the list behind it.
        mPw.setBackgroundDrawable(new ColorDrawable(Color.argb(0x66, 0, 0, 0)));


        mPw.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);


        // Starts invisible and squashed to 30% height, then grows to full height and full opacity
        // over 500 ms.
        popView.setAlpha(0);
        popView.setScaleY(0.3f);
        popView.animate()
                .scaleY(1)
                .alpha(1)
                .setDuration(500)
                .start();

        TextView title = popView.findViewById(R.id.pop_sys_msg_title);
        TextView content = popView.findViewById(R.id.pop_sys_msg_content);
        TextView time = popView.findViewById(R.id.pop_sys_msg_time);

        // pos indexes the adapter's data list, so the popup shows the same bean the row was bound
        // with.
        SystemMsgBean systemMsgBean = mAdapter.getData(pos);
        title.setText(systemMsgBean.getTitle());
        content.setText(systemMsgBean.getBody());
        time.setText(systemMsgBean.getCreated_at());



        popView.setOnClickListener(this);
        popView.findViewById(R.id.pop_sys_msg_container).setOnClickListener(this);
        popView.findViewById(R.id.pop_sys_msg_close_btn).setOnClickListener(this);
        // The three text views get this listener too. Their ids match no case in onClick, so
        // tapping them consumes the click without dismissing the popup.
        title.setOnClickListener(this);
        content.setOnClickListener(this);
        time.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the listed ids dismiss the popup; any other view passed here does nothing.
        switch (v.getId()) {
            case R.id.pop_container:
            case R.id.pop_sys_msg_container:
            case R.id.pop_sys_msg_close_btn:
                mPw.dismiss();

                break;
        }
    }


    /**
     * 让底部视图宽度撑满 RecyclerView
     */
    private void setFootWidthMatchParent() {
        // The footer may have no layout params yet when it is first shown. In that case new
        // RecyclerView params are built with MATCH_PARENT width and WRAP_CONTENT height; otherwise
        // only the width is changed.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) mFootView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mFootView.setLayoutParams(layoutParams);
        } else {
            layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mFootView.setLayoutParams(layoutParams);
        }
    }

    /*================================
     * I - Inner Object
     ===============================*/

    class Holder extends BaseRecyclerViewAdapter.BaseHolder<SystemMsgBean> {

        private TextView mItemSysMsgTitle;
        private TextView mItemSysMsgContent;
        private TextView mItemSysMsgTime;
        private TextView mItemSysMsgDetails;

        public Holder(View itemView) {
            super(itemView);
        }

        @Override
        protected void findView() {
            mItemSysMsgTitle = findViewById(R.id.item_sys_msg_title);
            mItemSysMsgContent = findViewById(R.id.item_sys_msg_content);
            mItemSysMsgTime = findViewById(R.id.item_sys_msg_time);
            mItemSysMsgDetails = findViewById(R.id.item_sys_msg_details);
        }

        @Override
        public void bindHolder(SystemMsgBean systemMsgBean, int pos) {
            // Fills one row from the bean's title, body and creation time.
            mItemSysMsgTitle.setText(systemMsgBean.getTitle());
            mItemSysMsgContent.setText(systemMsgBean.getBody());
            mItemSysMsgTime.setText(systemMsgBean.getCreated_at());


        }
    }

    /**
     * Every row uses the same layout and holder, so viewType is ignored.
     */
    class Adapter extends BaseRecyclerViewAdapter<SystemMsgBean> {

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.item_system_msg;
        }

        @Override
        protected BaseHolder<SystemMsgBean> createHolder(View view, int viewType) {
            return new Holder(view);
        }


    }
}
