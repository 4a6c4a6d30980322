/*
 * Runs the personal "my apps" screen: on setup it checks for updates, sets the device id and works
 * out the user's identity through a chain of server calls (isMaster, then isJoinOrganization, then
 * getMyInvite with an accept/refuse dialog). Each branch of that chain that reaches an answer
 * records mIsMaster and mIsShowCompany, clears mNetError and calls requestData. requestData loads
 * the user's app list and puts the master entry first when there is one, or shows an add-app
 * placeholder plus the help page when a non-master has no apps. While mNetError is set,
 * requestData reruns the identity check instead of loading the list. Tapping an item opens its
 * play URL in a web view; the master entry is first checked with masterHasTree.
 */
package com.melvovel.ih5tobapp.ui.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.AliMessageUtils;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.base.BaseRecyclerViewAdapter;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.AppDetailBean;
import com.melvovel.ih5tobapp.bean.api.AppUserInfoBean;
import com.melvovel.ih5tobapp.bean.api.InviteBean;
import com.melvovel.ih5tobapp.bean.js.JsUserInfoBean;
import com.melvovel.ih5tobapp.config.GlobalVariable;
import com.melvovel.ih5tobapp.module.app_update.AppUpdateManager;
import com.melvovel.ih5tobapp.ui.QRCodeActivity;
import com.melvovel.ih5tobapp.ui.myinfo.MyInfoActivity;
import com.melvovel.ih5tobapp.ui.myinfo.MyInfoWebActivity;
import com.melvovel.ih5tobapp.ui.platform.AppDetailsActivity;
import com.melvovel.ih5tobapp.ui.web.WebViewActivity;
import com.melvovel.ih5tobapp.util.MyUtils;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.ProgressConsumer;
import com.melvovel.ih5tobapp.view.QBadge;
import com.socks.library.KLog;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 个人（我的应用）
 */

public class PersonalFragment extends MainBaseFragment implements View.OnClickListener {

    /**
     * True only when isMaster returned is_master equal to 1; requestData uses it so that an empty
     * list shows the add-app placeholder only for non-masters.
     */
    private boolean mIsMaster;
    /**
     * Placeholder view added to mRvContainer while the swipe layout is hidden; it is null whenever
     * it is not shown, and removeAddAppView relies on that.
     */
    private View mAddAppView;
    /**
     * Set only for a master user; it is inserted at index 0 of each loaded list and compared with
     * the tapped item to route that tap to checkMasterHasTree.
     */
    private AppDetailBean mMasterBean;
    /**
     * Tab visibility that resumeUI applies after each list response. It is true for a master, a
     * refused invite or no invite, and false for a joined organization or an accepted invite.
     */
    private boolean mIsShowCompany;
    /**
     * Starts true so that the first requestData goes to checkMaster; only the identity branches
     * that reach an answer clear it.
     */
    private boolean mNetError = true;
    /**
     * Recreated by each checkMaster and then shared by the chained identity calls and by
     * confirmInvite, so checkMaster must run before those calls use it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so the badge reflects flags that changed while another screen
        // was in front.
        showBadge();
    }

    private void showBadge() {
        // Either a pending update hint or a new push message puts the badge on the personal info
        // icon; with neither flag set the badge is hidden.
        if (AppUpdateManager.sUpdateHint || AliMessageUtils.sNewMessage) {
            QBadge.getInstance().addTopDefaultBadge(getActivity(), mPersonalInfoIv);
        } else {
            QBadge.getInstance().hideBadge(mPersonalInfoIv);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        // 自动检测版本
        AppUpdateManager.getInstance().checkUpdateAuto(new WeakReference<>(getActivity()));
        // Delegates to MyUtils.setDeviceId before any request in this fragment is made.
        checkDeviceId();
        // Starts the identity chain, which also creates mProgressDialog for the calls that follow.
        checkMaster();
        // Flowable.timer emits after two seconds on RxJava's default computation scheduler, so the
        // user info request and the unread-count request below start off the main thread and after
        // the identity check has begun.
        Flowable.timer(2, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                getJsUserInfo();
            }
        });
        Flowable.timer(2, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                //初始化未读消息
                AliMessageUtils.getInstance().getPushMsgsNum();
            }
        });
    }

    @Override
    protected void initUI() {
        super.initUI();
        // 获取用户身份前，隐藏tab
        mActivity.setTabVisible(false);
        // 隐藏公司名称
        mCompanyNameTv.setVisibility(View.GONE);
        // A tap on the master entry (equal to mMasterBean with a nid other than "0") first asks
        // the server whether it has apps. Every other tap, including a master entry whose nid is
        // "0", opens the web app at once.
        mItemClickListener = new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // 如果点击的是主一体机应用
                if (null != mMasterBean && !"0".equals(mMasterBean.getNid())
                        && mDatas.get(position).equals(mMasterBean)) {
                    // 查询主一体机是否有应用
                    checkMasterHasTree(position);
                } else {
                    // 打开微应用
                    openWebApp(position);
                }
            }
        };
        mAdapter.setOnItemClickListener(mItemClickListener);
    }

    @Override
    protected void initListener() {
        super.initListener();
        // The add-app button gets this listener in showAddAppView, which is why onClick handles
        // three ids.
        mPersonalInfoIv.setOnClickListener(this);
        mQrcodeIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_app_btn:// 跳转到应用详细
                Intent intent = new Intent(getActivity(), AppDetailsActivity.class);
                intent.putExtra("source_fragment", 1011);
                // onActivityResult tests the result code against 1000, not the request code, so
                // only a returned result code of 1000 reruns the identity check.
                startActivityForResult(intent, 1000);
                break;
            case R.id.personal_info_iv:// 跳转到个人信息
                startActivity(new Intent(getActivity(), MyInfoActivity.class));
                break;
            case R.id.qrcode_iv:// 跳转到二维码
                startActivity(new Intent(getActivity(), QRCodeActivity.class));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 返回后重新检测用户身份
        if (resultCode == 1000) {
            // Reruns the whole identity chain, which ends in a fresh requestData once the identity
            // is known.
            checkMaster();
        }
    }

    /**
     * 检测是否是企业商家（是否是企业负责人）
     */
    private void checkMaster() {
        // Set until the identity is known, so a check that fails is repeated by the next
        // requestData.
        mNetError = true;
        // Each call builds a new dialog, and the nested isJoinOrganization and invite calls reuse
        // it through the field.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.please_wait));
        ApiManager.getInstance()
                .getApi().isMaster()
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new ProgressConsumer(mProgressDialog))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<AppDetailBean>(mProgressDialog) {
                    @Override
                    protected void onSucceed(ApiResponse<AppDetailBean> response, AppDetailBean appDetailBean) {
                        // Any is_master value other than 1 counts as not master and moves on to
                        // the organization check.
                        mIsMaster = appDetailBean.getIs_master() == 1;
                        KLog.i("isMaster： " + mIsMaster + "\n" + appDetailBean.toString());
                        if (mIsMaster) {// 是企业商家
                            mMasterBean = appDetailBean;
                            mNetError = false;
                            mIsShowCompany = true;
                            // mNetError was cleared just above, so this call loads the list
                            // instead of coming back here.
                            requestData();
                        } else { // 不是企业商家 判断是否有所管理的企业
                            ApiManager.getInstance()
                                    .getApi()
                                    .isJoinOrganization()
                                    .subscribeOn(Schedulers.io())
                                    .doOnSubscribe(new ProgressConsumer(mProgressDialog))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new NetConsumer<String>(mProgressDialog) {
                                        @Override
                                        protected void onSucceed(ApiResponse<String> response, String data) {
                                            int code = response.getStatusCode();
                                            KLog.i(code);
                                            // On status code 2000 the list loads with the company
                                            // tab hidden; any other code goes on to the invite
                                            // check, still showing the same progress dialog.
                                            if (2000 == code) {
                                                mNetError = false;
                                                mIsShowCompany = false;
                                                requestData();
                                            } else {
                                                // Passing true keeps the progress dialog attached to
                                                // the invite request.
                                                checkHasInvited(true);
                                            }
                                        }
                                    }, new ErrorConsumer(mProgressDialog));
                        }
                    }
                }, new ErrorConsumer(mProgressDialog));

    }

    /**
     * 检测是否是被邀请用户
     */
    void checkHasInvited(boolean progress) {
        KLog.i();
        // When progress is false, null is given to the progress, net and error consumers in place
        // of the dialog.
        ApiManager.getInstance().
                getApi().
                getMyInvite().
                subscribeOn(Schedulers.io()).
                doOnSubscribe(new ProgressConsumer(progress ? mProgressDialog : null)).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new NetConsumer<InviteBean>(progress ? mProgressDialog : null) {
                    @Override
                    protected void onSucceed(ApiResponse<InviteBean> response, InviteBean data) {
                        int code = response.getStatusCode();
                        // On 2000 the invite dialog is shown and the list waits for the user's
                        // choice; on any other code the list loads with the company tab shown.
                        if (2000 == code) {
                            showInviteDialog(response);
                        } else {
                            mNetError = false;
                            mIsShowCompany = true;
                            requestData();
                        }
                    }
                }, new ErrorConsumer(progress ? mProgressDialog : null));
    }

    /**
     * 显示邀请弹框
     */
    private void showInviteDialog(ApiResponse<InviteBean> response) {
        // The title is the inviter's name from the response data followed by the invite_you
        // string. If neither button is pressed, mNetError stays set, so the next requestData
        // starts the identity check again.
        new MaterialDialog.Builder(getActivity())
                .title(response.getData().getName() + getString(R.string.invite_you))
                .negativeText(getString(R.string.refuse))
                .negativeColor(getResources().getColor(R.color.colorBlue))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        confirmInvite(false);
                    }
                })
                .positiveText(getString(R.string.accept))
                .positiveColor(getResources().getColor(R.color.colorBlue))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        confirmInvite(true);
                    }
                })
                .show();
    }

    /**
     * 确认是否接受邀请
     */
    private void confirmInvite(boolean confirm) {

        // Sends "1" when the invite is accepted and "0" when it is refused.
        ApiManager.getInstance()
                .getApi()
                .confirmInvite(confirm ? "1" : "0")
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new ProgressConsumer(mProgressDialog))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<String>(mProgressDialog) {
                    @Override
                    protected void onSucceed(ApiResponse<String> response, String data) {
                        // Accepting hides the company tab and refusing shows it. Both clear
                        // mNetError, but only after the server answers successfully.
                        if (confirm) {
                            mNetError = false;
                            mIsShowCompany = false;
                        } else {
                            mNetError = false;
                            mIsShowCompany = true;
                        }
                        requestData();
                        KLog.i(response);
                    }
                }, new ErrorConsumer(mProgressDialog));
    }


    /**
     * 显示添加app界面
     */
    private void showAddAppView() {
        // A view shown before is removed first, so only one is stacked.
        removeAddAppView();
        // Inflated without a parent and then added by hand to mRvContainer.
        mAddAppView = LayoutInflater.from(getContext()).inflate(R.layout.view_personal_add, null);
        mRvContainer.addView(mAddAppView);
        // The list's swipe layout stays hidden while the placeholder is shown; removeAddAppView
        // makes it visible again.
        mSwipeRefreshLayout.setVisibility(View.GONE);
        mAddAppView.findViewById(R.id.add_app_btn).setOnClickListener(this);
    }

    /**
     * 移除添加app界面
     */
    private void removeAddAppView() {
        // The null check makes a second removal harmless, and setting the field to null lets
        // showAddAppView call this before each inflate.
        if (null != mAddAppView) {
            mRvContainer.removeView(mAddAppView);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mAddAppView = null;
        }
    }

    @Override
    public void requestData() {
        // The no-argument form always asks for the refresh spinner.
        requestData(true);
    }

    /**
     * 请求应用列表
     */
    public void requestData(boolean refresh) {
        // 如果有网络请求错误 重新组装App数据
        if (mNetError) {
            // checkMaster keeps the flag set until the identity is known.
            checkMaster();
        } else {
            // The spinner is started only when refresh is true and it is not already running;
            // resumeUI stops it in every outcome.
            if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing() && refresh)
                mSwipeRefreshLayout.setRefreshing(true);
            // This request has no progress dialog; the swipe spinner is its only indicator.
            ApiManager.getInstance().getApi()
                    .getUserWapps()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetConsumer<List<AppDetailBean>>() {
                        @Override
                        protected void onSucceed(ApiResponse<List<AppDetailBean>> tApiResponse, List<AppDetailBean> beanLists) {
                            // Called first in the success, failure and error paths alike, so the
                            // spinner stops and the tab visibility is applied whatever the result.
                            resumeUI();
                            // A null list changes nothing beyond what resumeUI did.
                            if (null != beanLists) {
                                // Example: a non-master with 0 apps gets the placeholder and the
                                // help center page opened each time this happens, while a master
                                // with 0 apps takes the else branch and sees only the master
                                // entry.
                                if (!mIsMaster && beanLists.size() == 0) {// 不是企业负责人且无app
                                    showAddAppView();
                                    // 使用教程
                                    Intent helpCenterIntent = new Intent(getActivity(), MyInfoWebActivity.class);
                                    helpCenterIntent.putExtra("url_type", "help_center");
                                    startActivity(helpCenterIntent);
                                } else {
                                    // The returned list becomes mDatas and the master entry is
                                    // inserted at 0, so adapter positions count the master entry
                                    // as position 0.
                                    mDatas = beanLists;
                                    if (null != mMasterBean) {
                                        mDatas.add(0, mMasterBean);
                                    }
                                    mAdapter.setData(mDatas);
                                    removeAddAppView();
                                    // 是否查看过【使用指南】
                                    SPUtils.putBoolean("company_guide",true);
                                }
                            }

                        }

                        @Override
                        protected void onFailed(ApiResponse<List<AppDetailBean>> tApiResponse) {
                            resumeUI();
                            // The base failure handling runs after the UI has been restored.
                            super.onFailed(tApiResponse);
                        }
                    }, new ErrorConsumer() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            resumeUI();
                            super.accept(throwable);
                        }
                    });
        }
    }

    private void resumeUI() {
        // The null check covers a call that arrives when the layout is not set.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
        // initUI hides the tab, so it stays hidden until the first list response applies
        // mIsShowCompany.
        mActivity.setTabVisible(mIsShowCompany);
    }

    /**
     * 获取用户信息
     */
    private void getJsUserInfo() {
        // Stores the user info in GlobalVariable only on success; errors go to a plain
        // ErrorConsumer and leave the stored value as it was.
        ApiManager.getInstance()
                .getApi()
                .getAppUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<AppUserInfoBean>() {
                    @Override
                    protected void onSucceed(ApiResponse<AppUserInfoBean> response, AppUserInfoBean appUserInfoBean) {
                        // The id is converted to a String, and the app token is read from the
                        // "login_id" value saved in SPUtils rather than taken from the response.
                        JsUserInfoBean jsUserInfoBean = new JsUserInfoBean();
                        jsUserInfoBean.setId(String.valueOf(appUserInfoBean.getId()));
                        jsUserInfoBean.setUid(appUserInfoBean.getUid());
                        // 用户昵称
                        jsUserInfoBean.setNickname(appUserInfoBean.getNickname());
                        // 用户头像
                        jsUserInfoBean.setPhoto_url(appUserInfoBean.getPhoto_url());
                        jsUserInfoBean.setApp_token(SPUtils.getString("login_id"));
                        // 保存用户信息
                        GlobalVariable.sJsUserInfoBean = jsUserInfoBean;
                    }
                }, new ErrorConsumer());
    }

    /**
     * 检测主一体机是否有应用，有则打开，否则提示到PC应用商店
     */
    private void checkMasterHasTree(final int position) {
        // The reply text is compared with the has_tree and no_found_tree string resources; any
        // other reply does nothing.
        ApiManager.getInstance()
                .getApi()
                .masterHasTree(mMasterBean.getNid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<String>() {
                    @Override
                    protected void onSucceed(ApiResponse<String> response, String data) {
                        if (getString(R.string.has_tree).equals(data)) {
                            openWebApp(position);
                        } else if (getString(R.string.no_found_tree).equals(data)) {
                            showToPcAppStoreDialog();
                        }
                    }
                }, new ErrorConsumer());
    }

    /**
     * 显示到PC应用商店弹框
     */
    private void showToPcAppStoreDialog() {
        SpannableString ss = new SpannableString(getString(R.string.dialog_content_to_pc_app_store));
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorAccent));
        // Colors the text from character index 10 to its end in the accent color, leaving the
        // first ten characters in the default color.
        ss.setSpan(colorSpan, 10, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        new MaterialDialog.Builder(getActivity())
                .title(R.string.hint)
                .content(ss)
                .show();
    }

    /**
     * 打开webview
     */
    private void openWebApp(final int position) {
        // The web view opens at once; marking the pushes as read happens afterwards and does not
        // block it.
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("url", mDatas.get(position).getPlay_url());
        startActivity(intent);
        // The nid is read before the request so the call uses the item tapped at that moment.
        final String nid = mDatas.get(position).getNid();
        ApiManager.getInstance().getApi()
                .setReadPush(nid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<String>() {
                    @Override
                    protected void onSucceed(ApiResponse<String> response, String data) {
                        KLog.i(response);
                        // On success the item at the same position has its push count lowered by
                        // one, and the whole adapter is refreshed to show the new count.
                        int pushMsgNum = mDatas.get(position).getPush_msg_num();
                        mDatas.get(position).setPush_msg_num(pushMsgNum - 1);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new ErrorConsumer());
    }

    private void checkDeviceId() {
        // A thin wrapper kept so initialize reads as a list of startup steps.
        MyUtils.setDeviceId();
    }
}
