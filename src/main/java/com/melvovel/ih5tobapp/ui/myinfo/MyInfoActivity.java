/*
 * Runs the personal-info screen. On layout it registers click handlers and fetches the user
 * profile over the network, stores it in mAppUserInfoBean and draws the avatar, nickname and
 * account. Badges, the location-service buttons and the cache size are redrawn without network on
 * every onResume and after each profile load. Avatar and nickname edits come back through
 * onActivityResult, which refetches the profile on RESULT_OK. Logging out clears cookies,
 * preferences and cache and then opens the phone-input screen. Both Rx subscriptions are kept in
 * fields so onDestroy can dispose them.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bumptech.glide.Glide;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.AliMessageUtils;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.api.ImageLoader;
import com.melvovel.ih5tobapp.api.ImgApi;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.AppUserInfoBean;
import com.melvovel.ih5tobapp.module.app_update.AppUpdateManager;
import com.melvovel.ih5tobapp.service.LocationService;
import com.melvovel.ih5tobapp.ui.signin.InputPhoneActivity;
import com.melvovel.ih5tobapp.util.MyUtils;
import com.melvovel.ih5tobapp.util.git.CleanUtils;
import com.melvovel.ih5tobapp.util.git.ConvertUtils;
import com.melvovel.ih5tobapp.util.git.FileUtils;
import com.melvovel.ih5tobapp.util.git.SDCardUtils;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.ProgressConsumer;
import com.melvovel.ih5tobapp.util.rx.RxUtils;
import com.melvovel.ih5tobapp.view.FullScreenPop;
import com.melvovel.ih5tobapp.view.InfoItem;
import com.melvovel.ih5tobapp.view.QBadge;
import com.socks.library.KLog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

    private InfoItem mNickNameIi;//昵称
    private InfoItem mAccountIi;//账号
    private InfoItem mClearCacheIi;//清除缓存
    private ImageView mMyIconIv;//个人头像
    private InfoItem mSystemMessageIi;//系统消息
    /**
     * Replaced by a new pop on each showQuitPop. popCancel dismisses only the latest one and
     * accepts null.
     */
    private FullScreenPop mPop; /*注销PopupWindow*/
    /**
     * Starts as an empty bean, so the avatar and nickname clicks read from an object instead of
     * null before the first reply arrives.
     */
    private AppUserInfoBean mAppUserInfoBean = new AppUserInfoBean();
    private Disposable mUserInfoDisposable;
    /**
     * Reassigned on every cache clear that shows the alert.
     */
    private Disposable mClearCacheDisposable;

    @Override
    protected void onResume() {
        super.onResume();
        refreshUiWithoutNet();//刷新提示与缓存大小
    }

    @Override
    protected void onDestroy() {
        // A reply or timer that comes after the screen is closed no longer touches it.
        RxUtils.getInstance().dispose(mUserInfoDisposable, mClearCacheDisposable);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_info;
    }

    @Override
    protected void findView() {
        getWindow().setBackgroundDrawable(null); //移除默认背景
        mNickNameIi = findViewById(R.id.nick_name_ii);
        mAccountIi = findViewById(R.id.account_ii);
        mClearCacheIi = findViewById(R.id.clear_cache_ii);
        mMyIconIv = findViewById(R.id.my_icon_iv);
        mSystemMessageIi = findViewById(R.id.system_message_ii);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        initListener();
        // Listeners are registered before the request, so rows respond while the profile is still
        // loading.
        requestData();
    }

    /**
     * 获取数据接口 - 用户信息
     */
    private void requestData() {
        // This dialog is handed to ProgressConsumer, which acts when the subscription starts, and
        // to both the success and error consumers.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // The call runs on the io scheduler, and results are observed on the main thread because
        // onSucceed updates views.
        mUserInfoDisposable = ApiManager.getInstance().getApi().getAppUserInfo()
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new ProgressConsumer(progressDialog))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<AppUserInfoBean>(progressDialog) {
                    @Override
                    protected void onSucceed(ApiResponse<AppUserInfoBean> tApiResponse, AppUserInfoBean bean) {
                        // The stored bean is replaced before refreshUI, because refreshUI and
                        // later clicks read only this field.
                        mAppUserInfoBean = bean;
                        refreshUI();
                    }
                }, new ErrorConsumer(progressDialog));
    }

    private void refreshUI() {
        String pictureId = mAppUserInfoBean.getPicture_id();//个人头像
        // Glide is bound to this activity. ImgApi builds the image URL from the picture id with
        // the "100px" argument, using the shared ImageLoader options.
        Glide.with(this).load(ImgApi.getImageUrl(pictureId, "100px")).apply(ImageLoader.getInstance().getOptions()).into(mMyIconIv);
        mNickNameIi.setRightText(mAppUserInfoBean.getNickname());
        mAccountIi.setRightText(mAppUserInfoBean.getUsername());
        refreshUiWithoutNet();
    }

    private void refreshUiWithoutNet() {
        // Runs on every onResume and profile load. setOnClickListener replaces earlier listeners,
        // so each button keeps exactly one.
        showLocationService();
        showBadge();
        mClearCacheIi.setRightText(getCacheSize());
    }

    private void showLocationService() {
        findViewById(R.id.start_location_ii).setOnClickListener(new View.OnClickListener() {//启动定位服务
            @Override
            public void onClick(View v) {
                RxPermissions rxPermissions = new RxPermissions(MyInfoActivity.this);
                // RxPermissions emits a single true only when both permissions are granted; a
                // false emission does nothing.
                rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                if (granted) {
                                    String name = LocationService.class.getName();
                                    // The service is looked up by class name, so a running
                                    // instance gets a toast instead of a second start.
                                    boolean isRunning = MyUtils.isServiceWork(name);
                                    if (isRunning) {
                                        ToastUtils.showShortToast(R.string.toast_service_is_running);
                                    } else {
                                        startService(new Intent(MyInfoActivity.this, LocationService.class));
                                    }
                                }
                            }
                        });
            }
        });
        findViewById(R.id.stop_location_ii).setOnClickListener(new View.OnClickListener() {//关闭定位服务
            @Override
            public void onClick(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        stopService(new Intent(MyInfoActivity.this, LocationService.class));
                    }
                }.start();
            }
        });
    }

    private void showBadge() {
        //是否显示更新提示，小紅點
        if (AppUpdateManager.sUpdateHint) {
            QBadge.getInstance().addDefaultBadge(this, findViewById(R.id.about_us_ii));
        } else {
            QBadge.getInstance().hideBadge(findViewById(R.id.about_us_ii));
        }
        //是否顯示新消息提示，小紅點
        if (AliMessageUtils.sNewMessage) {
            QBadge.getInstance().addDefaultBadge(this, mSystemMessageIi);
        } else {
            QBadge.getInstance().hideBadge(mSystemMessageIi);
        }
    }

    private void initListener() {
        findViewById(R.id.icon_item).setOnClickListener(this);
        mNickNameIi.setOnClickListener(this);
        mSystemMessageIi.setOnClickListener(this);
        findViewById(R.id.help_center_ii).setOnClickListener(this);
        findViewById(R.id.about_us_ii).setOnClickListener(this);
        findViewById(R.id.clear_cache_ii).setOnClickListener(this);
        findViewById(R.id.quit_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_item: { //个人头像
                Intent setIconIntent = new Intent(this, SetIconActivity.class);
                setIconIntent.putExtra("icon_id", mAppUserInfoBean.getPicture_id());
                setIconIntent.putExtra("id", String.valueOf(mAppUserInfoBean.getId()));//user_id
                // Request code 110. The result comes back through onActivityResult.
                startActivityForResult(setIconIntent, 110);
                break;
            }
            case R.id.nick_name_ii: {
                Intent nicknameIiIntent = new Intent(MyInfoActivity.this, NickActivity.class);
                nicknameIiIntent.putExtra("nick_name", mAppUserInfoBean.getNickname());
                // Request code 111. It is handled the same way as the avatar result.
                startActivityForResult(nicknameIiIntent, 111);
                break;
            }
            case R.id.system_message_ii:
                startActivity(new Intent(this, SystemMsgActivity.class));
                break;
            case R.id.help_center_ii: {
                Intent helpCenterIntent = new Intent(MyInfoActivity.this, MyInfoWebActivity.class);
                helpCenterIntent.putExtra("url_type", "help_center");
                startActivity(helpCenterIntent);
                break;
            }
            case R.id.about_us_ii:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.clear_cache_ii:
                clearCache(true);
                break;
            case R.id.quit_tv:
                showQuitPop();
                break;
            // The backdrop and the cancel button both dismiss the quit pop. pop_content_container
            // is registered in showQuitPop but has no case here, so taps on the panel do nothing.
            case R.id.pop_bg:
            case R.id.cancel_quit_tv:
                popCancel();
                break;
            case R.id.confirm_quit_tv:
                ToastUtils.showShortToast("退出登录！");
                quitApp();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KLog.i();
        // The request code is not checked, so any child that returns RESULT_OK causes a full
        // refetch. For example, a saved nickname returns OK, requestData runs, and refreshUI shows
        // the new name.
        if (resultCode == RESULT_OK) {
            requestData();
        }
    }

    /**
     * 清除缓存
     */
    private void clearCache(boolean isShowPop) {
        // Deletes the internal cache, the internal files and the external cache in that order. The
        // row's size is then recomputed after deletion.
        CleanUtils.cleanInternalCache();
        CleanUtils.cleanInternalFiles();
        CleanUtils.cleanExternalCache();
        // quitApp passes false so that no alert appears while leaving.
        if (isShowPop) {
            showClearCacheFinishAlert();
        }
        mClearCacheIi.setRightText(getCacheSize());
    }

    /**
     * 清除缓存弹框
     */
    private void showClearCacheFinishAlert() {
        View clearCachePopView = LayoutInflater.from(this).inflate(R.layout.pop_clear_cache, null);
        // A 120 dp square. dp2px converts it to pixels for PopupWindow.
        final PopupWindow clearCachePw = new PopupWindow(clearCachePopView, MyUtils.dp2px(120), MyUtils.dp2px(120));
        clearCachePw.setFocusable(true);
        clearCachePw.setOutsideTouchable(true);
        // Together with focusable and outside-touchable, a background drawable lets a tap outside
        // or the back key close the pop before the timer fires.
        clearCachePw.setBackgroundDrawable(new BitmapDrawable());
        View container = findViewById(R.id.activity_container);
        clearCachePw.showAtLocation(container, Gravity.CENTER, 0, 0);
        // The timer emits once after 2000 ms on RxJava's computation scheduler. The filter skips
        // dismissal if the pop is already closed, and observeOn moves dismiss to the main thread.
        mClearCacheDisposable = Observable.timer(2000, TimeUnit.MILLISECONDS)
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        return clearCachePw != null && clearCachePw.isShowing();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        clearCachePw.dismiss();
                    }
                });
    }

    /**
     * 总共缓存大小
     */
    private String getCacheSize() {
        // Example: 3 MB cache + 1 MB files + 2 MB external cache gives 6 MB, which ConvertUtils
        // turns into display text. External cache counts only when the SD card is enabled,
        // otherwise it stays 0.
        long size = 0;
        long cacheSize = FileUtils.getDirLength(this.getCacheDir());
        long filesSize = FileUtils.getDirLength(this.getFilesDir());
        long externalCacheSize = 0;
        if (SDCardUtils.isSDCardEnable()) {
            externalCacheSize = FileUtils.getDirLength(this.getExternalCacheDir());//可能是/sdcard/Android/data/package_name/cache
        }
        size = cacheSize + filesSize + externalCacheSize;
        return ConvertUtils.byte2FitMemorySizeInteger(size);
    }

    /**
     * 显示注销弹窗
     */
    private void showQuitPop() {
        mPop = new FullScreenPop();
        // The chained listener routes clicks on the pop's backdrop, panel and buttons back to this
        // activity's onClick.
        mPop.showPop(R.layout.pop_quit, this)
                .popAnimBottomIn()
                .setOnClickListener(this, R.id.pop_bg, R.id.pop_content_container, R.id.confirm_quit_tv, R.id.cancel_quit_tv);
    }

    /**
     * 取消注销
     */
    private void popCancel() {
        if (mPop != null) {
            mPop.dismiss();
        }
    }

    /**
     * 退出应用
     */
    private void quitApp() {
        //清除cookie
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        CookieManager.getInstance().removeAllCookie();//移除所有cookie
        CookieManager.getInstance().removeSessionCookie();//移除session级cookie
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        }
        // Preferences are cleared, cache files are removed without the alert, and the quit pop is
        // dismissed before the next screen starts.
        SPUtils.clear();
        clearCache(false);
        popCancel();
        Intent intent = new Intent(this, InputPhoneActivity.class);
        // The quit_app extra marks this launch of InputPhoneActivity as a logout. finish then
        // removes this screen from the stack.
        intent.putExtra("quit_app", true);
        startActivity(intent);
        finish();
    }

}
