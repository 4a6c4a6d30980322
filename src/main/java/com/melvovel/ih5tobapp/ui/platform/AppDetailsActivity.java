/*
 * Shows the store's apps in a pull-to-refresh list and, when the add button is pressed, asks the
 * server to add them by the store's app key, polling the status until it settles. requestData
 * fills mStoreApp, the list adapter and mSelectedSet, and addWApps does nothing until mStoreApp is
 * set. One progress dialog and mPollDisposable are shared across polling rounds, and onDestroy
 * disposes whichever request or timer is current. On completion it sets a preference flag, picks a
 * result code from the caller's source_fragment extra and finishes.
 */
package com.melvovel.ih5tobapp.ui.platform;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.api.ImageLoader;
import com.melvovel.ih5tobapp.api.ImgApi;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.base.BaseRecyclerViewAdapter;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.AppDetailBean;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.RxUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AppDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Gets the id of every app from each successful load; nothing in this class removes ids.
     */
    private Set<Integer> mSelectedSet = new HashSet<>();
    private RecyclerView mAddDetailsRv;
    private Adapter mAdapter;
    /**
     * The last non-null response from getStoreApps; its app key is what the add request sends.
     */
    private AppDetailBean mStoreApp;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Replaced on every polling step, so it only ever refers to the latest request or timer.
     */
    private Disposable mPollDisposable;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_app_details;
    }

    @Override
    protected void findView() {
        mAddDetailsRv = findViewById(R.id.add_details_rv);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        mAddDetailsRv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new Adapter();
        mAddDetailsRv.setAdapter(mAdapter);
        // Listeners are set after the adapter exists, so a refresh or click can't reach a null
        // adapter.
        initListener();
        // The first load runs without a user gesture, so the spinner is turned on in code.
        requestData();
    }

    @Override
    protected void onDestroy() {
        // Hands the current poll to RxUtils for disposal before the activity is torn down, so a
        // pending request or 5-second timer does not call back into a destroyed activity.
        RxUtils.getInstance().dispose(mPollDisposable);
        super.onDestroy();
    }

    private void requestData() {
        // A pull-to-refresh already shows the spinner, so it is only switched on when the load
        // starts in code.
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        ApiManager.getInstance()
                .getApi()
                .getStoreApps()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<AppDetailBean>() {
                    @Override
                    protected void onSucceed(ApiResponse<AppDetailBean> response, AppDetailBean data) {
                        // The spinner is stopped on every path.
                        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        // A null payload leaves the previous list and mStoreApp as they were.
                        if (data != null) {
                            mStoreApp = data;
                            List<AppDetailBean> datas = data.getApps();
                            // setData gets the whole list, and every app's id is then put into
                            // mSelectedSet, so the add covers every listed app.
                            mAdapter.setData(datas);
                            for (AppDetailBean appDetailBean : datas) {
                                mSelectedSet.add(appDetailBean.getId());
                            }
                        }
                    }

                    @Override
                    protected void onFailed(ApiResponse<AppDetailBean> response) {
                        // The spinner is stopped before the base consumer handles the failed
                        // response.
                        mSwipeRefreshLayout.setRefreshing(false);
                        super.onFailed(response);
                    }
                }, new ErrorConsumer() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A transport or parsing error stops the spinner too, then the base
                        // ErrorConsumer handles the throwable.
                        mSwipeRefreshLayout.setRefreshing(false);
                        super.accept(throwable);
                    }
                });
    }

    private void initListener() {
        findViewById(R.id.app_add_btn).setOnClickListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestData();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the add button is registered with this listener, so any other id falls through.
        switch (v.getId()) {
            case R.id.app_add_btn:
                addWApps();
                break;
        }
    }

    private void addWApps() {
        // Nothing to add until the store list has loaded. A retry shows the kept dialog again.
        if (mStoreApp == null) return;
        if (mDialog != null) mDialog.show();
        Integer[] wappIds = new Integer[mSelectedSet.size()];
        mSelectedSet.toArray(wappIds);
        addWAppsNetRequest();
    }

    /**
     * Built lazily by addWAppsNetRequest on the first add and kept for later polls and retries.
     */
    private MaterialDialog mDialog;

    private void addWAppsNetRequest() {
        // The dialog is built once and reused across every polling round. It is non-cancelable, so
        // it stays up until a final status or an error dismisses it.
        if (mDialog == null) {
            mDialog = new MaterialDialog.Builder(this)
                    .cancelable(false)
                    .progress(true, 0)
                    .content(R.string.adding_and_wait)
                    .show();
        }
        // Requires mStoreApp to be set by a successful load first. Each call returns the current
        // status, and "adding" schedules the next call. Any status not listed below matches no
        // case, so polling stops and the dialog stays shown.
        // The request and the timer take turns, so mPollDisposable holds whichever is running.
        mPollDisposable = ApiManager.getInstance()
                .getApi()
                .addWappsByStoreV2(mStoreApp.getApp_key())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<String>() {
                    @Override
                    protected void onSucceed(ApiResponse<String> response, String data) {
                        // Example: "adding", "adding", "completed" makes three requests about 5
                        // seconds apart, then dismisses the dialog and finishes.
                        switch (data) {
                            case "adding": //添加中
                                // Observable.timer emits on RxJava's computation scheduler by
                                // default; the next request still runs on io and delivers its
                                // result on the main thread through observeOn.
                                mPollDisposable = Observable.timer(5000, TimeUnit.MILLISECONDS)
                                        .subscribe(new Consumer<Long>() {
                                            @Override
                                            public void accept(Long aLong) throws Exception {
                                                addWAppsNetRequest();
                                            }
                                        });
                                break;
                            // Success dismisses the dialog before addAppsSuccess finishes the
                            // activity.
                            case "completed": //添加完成
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                                addAppsSuccess();
                                break;
                            // Both final failure states share one branch: the dialog closes and
                            // the server's message is shown as a toast.
                            case "timeout": //添加超时
                            case "error": //添加失败
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                                ToastUtils.showShortToast(response.getMessage());
                                break;
                        }
                    }
                }, new ErrorConsumer(mDialog));
    }

    private void addAppsSuccess() {
        // Marks the "company_guide" preference true once apps have been added.
        SPUtils.putBoolean("company_guide", true);
        ToastUtils.showShortToast("添加应用成功");
        // The caller identifies itself with this extra, which defaults to 0 when absent. Example:
        // 1011 gives result code 1000 and 1012 gives 1001; any other value sets no result before
        // finish.
        int sourceFragment = getIntent().getIntExtra("source_fragment", 0);
        if (1011 == sourceFragment) {
            setResult(1000);
        }else if (1012 == sourceFragment){
            setResult(1001);
        }
        finish();
    }

    /**
     * The holder itself lives in the outer Holder class, which reaches the activity through
     * AppDetailsActivity.this.
     */
    class Adapter extends BaseRecyclerViewAdapter<AppDetailBean> {

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.item_app_detail;
        }

        @Override
        protected BaseHolder<AppDetailBean> createHolder(View view, int viewType) {
            return new Holder(view);
        }
    }

    /**
     * An inner (non-static) class, so it can use the activity as the Context for its layout
     * manager and for the viewer intent.
     */
    class Holder extends BaseRecyclerViewAdapter.BaseHolder<AppDetailBean> {

        private ImageView mAppIconIv;
        private TextView mAppNameTv;
        private TextView mAppDescTv;
        private CheckBox mAppAddCb;
        private TextView mAppFunctionTopic;
        private TextView mAppFuncDesc;
        private RecyclerView mAppDetailImgsRv;

        public Holder(View itemView) {
            super(itemView);
        }

        @Override
        protected void findView() {
            mAppIconIv = findViewById(R.id.app_icon_iv);
            mAppNameTv = findViewById(R.id.app_name_tv);
            mAppDescTv = findViewById(R.id.app_desc_tv);
            mAppAddCb = findViewById(R.id.app_add_cb);
            mAppFunctionTopic = findViewById(R.id.app_function_topic);
            mAppFuncDesc = findViewById(R.id.app_func_desc);
            mAppDetailImgsRv = findViewById(R.id.app_detail_imgs_rv);
        }

        @Override
        public void bindHolder(AppDetailBean bean, int index) {
            mAppNameTv.setText(bean.getName());
            mAppDescTv.setText(bean.getDesc());
            String fun_desc = bean.getFun_desc();
            // The topic header is hidden when fun_desc is null or empty; the description text is
            // set either way.
            if (TextUtils.isEmpty(fun_desc)) {
                mAppFunctionTopic.setVisibility(View.GONE);
            } else {
                mAppFunctionTopic.setVisibility(View.VISIBLE);
            }
            mAppFuncDesc.setText(fun_desc);
            // The icon URL is built from the icon image id without a size argument, unlike the
            // thumbnails.
            String imageUrl = ImgApi.getImageUrl(bean.getIcon_img_id());
            Glide.with(itemView)
                    .load(imageUrl)
                    .apply(ImageLoader.getInstance().getOptions())
                    .into(mAppIconIv);
            // The checkbox is display only; the selection comes from mSelectedSet, which holds
            // every loaded app's id.
            mAppAddCb.setEnabled(false);


            //初始化图片rv
            mAppDetailImgsRv.setLayoutManager(new LinearLayoutManager(AppDetailsActivity.this, LinearLayoutManager.HORIZONTAL, false));
            // Each bind gives the row a new horizontal thumbnail adapter filled with this app's
            // image ids.
            AppDetailImagesAdapter imgsAdapter = new AppDetailImagesAdapter();
            mAppDetailImgsRv.setAdapter(imgsAdapter);
            imgsAdapter.setData(bean.getImage_ids());
            // The click listener captures this bind's bean, so a recycled row opens the images of
            // the app it currently shows.
            imgsAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View itemView, int index) {
                    Intent intent = new Intent(AppDetailsActivity.this, ImageDetailActivity.class);
                    // The raw image ids are passed with type "img_net", so the viewer turns each
                    // id into a URL through ImgApi.getImageUrl.
                    intent.putStringArrayListExtra("img_urls", bean.getImage_ids());
                    intent.putExtra("img_index", index);
                    intent.putExtra("img_type", "img_net");
                    AppDetailsActivity.this.startActivity(intent);
                }
            });
        }
    }
}
