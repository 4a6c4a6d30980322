/*
 * Shows the company's app list in the grid that MainBaseFragment builds. It loads the list from
 * the API on start, on pull-to-refresh, and when the detail screen returns result code 1001. A
 * long press enters delete mode, which is held in the activity's shared mIsDeleting flag: every
 * item is marked deletable, the add footer is removed, and refresh and item clicks are turned off.
 * quitDeleteStatus undoes all of this. A DeleteEvent from the RxBus opens a confirm dialog, then a
 * delete request runs behind a progress dialog and removes the row locally once it succeeds.
 */
package com.melvovel.ih5tobapp.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.base.BaseRecyclerViewAdapter;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.AppDetailBean;
import com.melvovel.ih5tobapp.event.RxBus;
import com.melvovel.ih5tobapp.event.bean.DeleteEvent;
import com.melvovel.ih5tobapp.ui.platform.AppDetailsActivity;
import com.melvovel.ih5tobapp.util.MyUtils;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.RxUtils;
import com.socks.library.KLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.reactivestreams.Subscription;

public class CompanyFragment extends MainBaseFragment {
    /**
     * Progress dialog built on the first delete request and reused by later ones.
     */
    private MaterialDialog mDelDialog;
    /**
     * Subscription to DeleteEvent on the RxBus, made in initListener and disposed in onDestroy so
     * events stop reaching a destroyed fragment.
     */
    private Disposable mDeleteAppDisposable;
    /**
     * The same instance is removed from the adapter when delete mode starts and added back by
     * quitDeleteStatus.
     */
    private View mFooterAddView;

    @Override
    public void onResume() {
        super.onResume();
        // Only the flag is reset here; the footer, refresh and click state are left as they are.
        mActivity.mIsDeleting = false;
    }

    @Override
    public void onDestroy() {
        // Disposes the bus subscription before the base teardown runs.
        RxUtils.getInstance().dispose(mDeleteAppDisposable);
        super.onDestroy();
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // The base initialize runs initUI then initListener, so the adapter, footer and listeners
        // exist before the data request and the guide below.
        super.initialize(savedInstanceState);

        //加载数据
        requestData();

        //高亮标注
        if (!SPUtils.getBoolean("company_guide")) {
            // The guide over the tab bar is shown only while the "company_guide" preference is
            // false.
            mActivity.showHighLightView();
        }
    }

    @Override
    protected void initUI() {
        super.initUI();

        // The company tab hides the personal-info and QR code buttons of the shared layout.
        mPersonalInfoIv.setVisibility(View.GONE);
        mQrcodeIv.setVisibility(View.GONE);
        mCompanyNameTv.setText(R.string.company_resource);

        // 添加类型为footer的添加图片到列表底部
        mFooterAddView = LayoutInflater.from(mActivity).inflate(R.layout.item_app_footer_add, null);
        // Added once here; the long-press handler removes it and quitDeleteStatus adds this same
        // view back.
        mAdapter.addFooterView(mFooterAddView);
    }

    @Override
    protected void initListener() {
        super.initListener();

        //完成删除按钮
        mFinishDeleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.mIsDeleting = false;
                quitDeleteStatus();
            }
        });

        //添加图标
        mFooterAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AppDetailsActivity.class);
                // 1012 tells the detail screen which fragment opened it; onActivityResult reloads
                // when the result code, not the request code, is 1001.
                intent.putExtra("source_fragment", 1012);
                startActivityForResult(intent, 1001);
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseRecyclerViewAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View itemView, int index) {
                // Delete mode is entered once; further long presses while deleting do nothing.
                if (!mActivity.mIsDeleting) {
                    mActivity.mIsDeleting = true;
                    // The flag is set before resetData so every bean is marked deletable; true
                    // turns the item animation on.
                    resetData(true);

                    //震动
                    MyUtils.getInstance().vibrate();

                    // 删除footer view
                    mAdapter.removeFooterView();

                    // 显示完成删除的button
                    mFinishDeleteTv.setVisibility(View.VISIBLE);

                    // 禁用刷新功能
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The spinner is stopped and pull-to-refresh disabled, so a reload cannot
                    // replace mDatas while rows are deleted by index.
                    mSwipeRefreshLayout.setEnabled(false);

                    // 屏蔽跳转事件
                    mAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View itemView, int index) {

                        }
                    });

                }
            }
        });

        //添加全局事件总线--删除提示框
        mDeleteAppDisposable = RxBus.getInstance().toObservable(DeleteEvent.class)
                .subscribe(new Consumer<DeleteEvent>() {
                    @Override
                    public void accept(DeleteEvent event) throws Exception {
                        // Every DeleteEvent posted on the bus reaches this handler, whether or not
                        // delete mode is on.
                        deleteApp(event);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads when the detail activity returns result code 1001, whatever the request code
        // was.
        if (resultCode == 1001) {
            KLog.i("requestData()");
            requestData();
        }
    }

    @Override
    public void requestData() {
        // A refresh without an argument shows the spinner.
        requestData(true);
    }

    public void requestData(final boolean showRefresh) {
        KLog.i();
        // The spinner is started only when asked for and not already running; the null check
        // guards calls made before the view is bound.
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing() && showRefresh) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        // The list is fetched on the io scheduler and delivered on the main thread, where the
        // adapter is touched.
        ApiManager.getInstance().getApi()
                .getCompanyWapps()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<List<AppDetailBean>>() {
                    @Override
                    protected void onSucceed(ApiResponse<List<AppDetailBean>> tApiResponse, List<AppDetailBean> lists) {
                        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        // A null list keeps the previous data and adapter unchanged.
                        if (lists != null) {
                            mDatas = lists;
                            mAdapter.setData(mDatas);
                            // Reapplies the current delete flag to the fresh beans, without
                            // animation.
                            resetData(false);
                        }
                    }

                    @Override
                    protected void onFailed(ApiResponse<List<AppDetailBean>> listApiResponse) {
                        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        // On a failed response the old list is rebound and the delete state
                        // reapplied before the base consumer handles the error.
                        mAdapter.setData(mDatas);
                        resetData(false);
                        super.onFailed(listApiResponse);
                    }
                }, new ErrorConsumer() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A thrown error only stops the spinner; the adapter is not rebound here.
                        super.accept(throwable);
                        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Copies mIsDeleting and the animation flag into every bean, then redraws the whole list so
     * each row picks them up.
     */
    private void resetData(boolean isAnimation) {
        for (AppDetailBean app : mDatas) {
            app.setDelete(mActivity.mIsDeleting);
            app.setAnimation(isAnimation);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * resetData reads mIsDeleting, so callers clear the flag before calling this, as the finish
     * button, tab switch, back press and the last deletion do.
     */
    public void quitDeleteStatus() {
        resetData(true);
        mAdapter.addFooterView(mFooterAddView);
        mAdapter.setOnItemClickListener(mItemClickListener);
        mSwipeRefreshLayout.setEnabled(true);
        mFinishDeleteTv.setVisibility(View.GONE);
    }

    private void deleteApp(final DeleteEvent event) {
        // Clears the animation flag on every bean without notifying the adapter, so it takes
        // effect on the next bind.
        for (AppDetailBean bean : mDatas) {
            bean.setAnimation(false);
        }
        new MaterialDialog.Builder(getContext())
                .title("警告！")
                .content("是否确认删除公司资源？")
                .contentColor(getResources().getColor(R.color.colorTextRed))
                .negativeText("取消")
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The index comes from the event and is read only when the user confirms.
                        int index = event.getIndex();
                        deleteAppNetRequest(index);
                    }
                }).show();
    }

    private void deleteAppNetRequest(final int index) {
        // The id is read from mDatas when the request is built, so the index must still point at
        // the same item at that moment.
        ApiManager.getInstance().getApi()
                .delCompanyWapp(String.valueOf(mDatas.get(index).getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Subscription>() {
                    @Override
                    public void accept(Subscription subscription) throws Exception {
                        // Built with an indeterminate progress bar on first use, then reused.
                        if (mDelDialog == null) {
                            mDelDialog = new MaterialDialog.Builder(getContext())
                                    .progress(true, 0)
                                    .content("正在删除，请稍候！")
                                    .build();
                        }
                        mDelDialog.show();
                    }
                })
                .subscribe(new NetConsumer<String>() {
                    @Override
                    protected void onSucceed(ApiResponse<String> tApiResponse, String bean) {
                        if (mDelDialog != null && mDelDialog.isShowing()) {
                            mDelDialog.dismiss();
                        }
                        // The row is removed locally only after the server confirms. The range
                        // rebinds the rows after it, so their positions match the shorter list:
                        // deleting index 2 of 5 leaves 4 items, with the old items 3 and 4 now at
                        // 2 and 3.
                        mDatas.remove(index);
                        mAdapter.notifyItemRemoved(index);
                        mAdapter.notifyItemRangeChanged(index, mAdapter.getItemCount());

                        //如果数据已经被删除为0条,自动跳出删除模式
                        if (mDatas.size() == 0) {
                            // The flag is cleared before quitDeleteStatus so resetData marks the
                            // beans as not deletable.
                            mActivity.mIsDeleting = false;
                            quitDeleteStatus();
                        }
                    }

                    @Override
                    protected void onFailed(ApiResponse<String> stringApiResponse) {
                        if (mDelDialog != null && mDelDialog.isShowing()) {
                            mDelDialog.dismiss();
                        }
                        // The base handler runs after the progress dialog is dismissed.
                        super.onFailed(stringApiResponse);
                    }
                }, new ErrorConsumer() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (mDelDialog != null && mDelDialog.isShowing()) {
                            mDelDialog.dismiss();
                        }
                        super.accept(throwable);
                    }
                });
    }
}
