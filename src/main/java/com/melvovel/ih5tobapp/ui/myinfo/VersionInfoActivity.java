/*
 * Shows either the app's version history or the help list in one RecyclerView, chosen by the
 * "title" intent extra, which also becomes the top bar's heading. onLayoutFinished sets the top
 * bar from the extras and builds the adapter. getData then picks the request by matching the title
 * against two fixed strings. The holder matches the same strings again to decide which bean fields
 * to show. Both requests share one consumer, and both subscriptions are disposed in onDestroy.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.base.BaseRecyclerViewAdapter;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.AppVersionRecordBean;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.RxUtils;
import com.melvovel.ih5tobapp.view.TopBar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * desc: 版本记录 / 帮助中心页面
 */
public class VersionInfoActivity extends BaseActivity {

    /*================================
     * L - Layout
     ===============================*/
    @Override
    protected int getLayoutId() {
        return R.layout.activity_version_info;
    }
    /*================================
     * X - UI
     ===============================*/
    private TopBar mTopBar;
    private RecyclerView mRv;

    @Override
    protected void findView() {
        mTopBar = findViewById(R.id.top_bar);
        mRv = findViewById(R.id.rv);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        mTopBar.setTopicText(getIntent().getStringExtra("title"));
        mTopBar.setLeftText(getIntent().getStringExtra("back_text"));
        initUI();
        getData();
    }

    private void initUI() {
        mRv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mAdapter = new Adapter();
        mRv.setAdapter(mAdapter);
    }
    /*===============================
     * N - Net
     ===============================*/
    private Disposable mVersionDisposable;
    private Disposable mHelpDisposable;
    private Adapter mAdapter;

    private void getData() {
        // Shared by both requests. A null data list leaves the adapter untouched; a non-null one
        // is passed to setData.
        Consumer<ApiResponse<List<AppVersionRecordBean>>> consumer = new Consumer<ApiResponse<List<AppVersionRecordBean>>>() {
            @Override
            public void accept(ApiResponse<List<AppVersionRecordBean>> listApiResponse) throws Exception {
                List<AppVersionRecordBean> data = listApiResponse.getData();
                if (data != null) {
                    mAdapter.setData(data);
                }
            }


        };


        // The title extra must be present, because getStringExtra returns null when it is absent
        // and calling equals on null throws NullPointerException. A title matching neither string
        // sends no request and leaves the list empty.
        if (getIntent().getStringExtra("title").equals("版本记录")) {
            mVersionDisposable = ApiManager.getInstance().getApi().getAppVersions()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(consumer, new ErrorConsumer());
        } else if (getIntent().getStringExtra("title").equals("帮助中心")) {

            mHelpDisposable = ApiManager.getInstance().getApi().getHelpList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(consumer, new ErrorConsumer());
        }
    }


    @Override
    protected void onDestroy() {

        // Disposing before super.onDestroy stops a reply that arrives later from reaching the
        // adapter of a destroyed activity.
        RxUtils.getInstance().dispose(mVersionDisposable, mHelpDisposable);
        super.onDestroy();
    }

    /*================================
     * I - Inner Object
     ===============================*/
    private class Adapter extends BaseRecyclerViewAdapter<AppVersionRecordBean> {

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.item_version_info;
        }

        @Override
        protected BaseHolder<AppVersionRecordBean> createHolder(View view, int viewType) {
            return new Holder(view);
        }


    }

    private class Holder extends BaseRecyclerViewAdapter.BaseHolder<AppVersionRecordBean> {

        private TextView mVersionTitleTv;
        private TextView mVersionDescTv;

        public Holder(View itemView) {
            super(itemView);
        }

        @Override
        protected void findView() {
            mVersionTitleTv = findViewById(R.id.version_title_tv);
            mVersionDescTv = findViewById(R.id.version_desc_tv);
        }

        @Override
        public void bindHolder(AppVersionRecordBean appVersionRecordBean, int pos) {


            // The title is read again on every bind. Version entries show version_num and desc,
            // help entries show question and answer, and any other title leaves both text views
            // unset.
            if (getIntent().getStringExtra("title").equals("版本记录")) {

                mVersionTitleTv.setText(appVersionRecordBean.getVersion_num());
                mVersionDescTv.setText(appVersionRecordBean.getDesc());
            } else if (getIntent().getStringExtra("title").equals("帮助中心")) {
                mVersionTitleTv.setText(appVersionRecordBean.getQuestion());
                mVersionDescTv.setText(appVersionRecordBean.getAnswer());
            }

        }
    }

}
