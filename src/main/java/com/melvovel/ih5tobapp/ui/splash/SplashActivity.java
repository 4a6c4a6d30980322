/*
 * Shows the splash screen edge to edge and asks for phone-state and storage permissions. Only
 * after both are granted does it wait out the rest of a 1.5 second minimum display. It then opens
 * GuideActivity if no "sign_phone" is stored, or MainActivity otherwise, and finishes. If a
 * permission is denied, the screen stays and nothing follows. The ApiManager singleton is also
 * created on a separate thread once permissions are granted.
 */
package com.melvovel.ih5tobapp.ui.splash;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.ui.main.MainActivity;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.util.rx.RxUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity {

    private long mStartMillis;
    private Disposable mTimerDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The window flags are set before super.onCreate, and only on API 21 and later, where
        // transparent status and navigation bar colours exist. Content is laid out behind both
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void findView() {

    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // Marks when the splash became visible, so the permission dialog's time counts toward the
        // minimum display.
        mStartMillis = System.currentTimeMillis();
        requestPermission();
    }

    @SuppressLint("CheckResult")
    private void requestPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull Boolean aBoolean) throws Exception {
                        // RxPermissions emits true only when every requested permission is
                        // granted.
                        if (aBoolean) {
                            onPermissionGranted();
                        }
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void onPermissionGranted() {
        // Remaining wait is 1500 ms minus the time already shown. For example, a grant after 400
        // ms gives a 1100 ms timer, while a grant after 2000 ms gives -500 and starts at once.
        long time = 1500 - (System.currentTimeMillis() - mStartMillis);
        if (time <= 0) {
            startApp();
        } else {
            mTimerDisposable = Observable.timer(time, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(@NonNull Long aLong) throws Exception {
                            startApp();
                        }
                    });
        }
        // Creates the ApiManager singleton off the main thread while the splash is still showing.
        new Thread() {
            @Override
            public void run() {
                ApiManager.getInstance();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // A splash closed before the wait is over opens no screen.
        RxUtils.getInstance().dispose(mTimerDisposable);
        super.onDestroy();
    }

    private void startApp() {
        // A stored "sign_phone" is taken as an earlier sign-in, so the guide is skipped. Finishing
        // afterwards keeps Back from returning to the splash.
        if (TextUtils.isEmpty(SPUtils.getString("sign_phone"))) {
            startActivity(new Intent(this, GuideActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
