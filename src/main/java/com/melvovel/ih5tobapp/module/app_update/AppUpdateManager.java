/*
 * Decides whether to block the app with a mandatory update dialog, offer an optional update, or
 * report that the installed build is current. It uses a force-update threshold stored locally and
 * a version check from the server. One shared instance keeps the latest server response, the
 * caller's activity behind a weak reference, and a downloading flag; each check call replaces the
 * activity reference, and later dialog and download steps read it. Accepting an optional update
 * passes through a Wi-Fi check before downloading. The mandatory path shows a non-cancelable
 * progress dialog, then either finishes the activity on success or reopens the mandatory dialog on
 * failure.
 */
package com.melvovel.ih5tobapp.module.app_update;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.AppUpdateBean;
import com.melvovel.ih5tobapp.util.ActivityManager;
import com.melvovel.ih5tobapp.util.git.NetworkUtils;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.util.git.Utils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class AppUpdateManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppUpdateManager sInstance;
    /**
     * Set true only by checkUpdateAuto when the server's version_code exceeds the installed one,
     * and false when it does not; checkUpdateByUser never changes it.
     */
    public static boolean sHasNewVersion;
    /**
     * True when a newer version is found. Cleared when nothing is newer, when checkUpdateAuto
     * finds that version already skipped, or when the user ticks the skip checkbox.
     */
    public static boolean sUpdateHint;

    /**
     * Weak so the long-lived singleton does not keep a finished activity alive; every dialog and
     * download step reads it through get().
     */
    private WeakReference<Activity> mWrActivity;
    /**
     * Last server response. It is null until a check succeeds in this process, a case
     * forceUpdateApp handles by requesting it again.
     */
    private AppUpdateBean mAppUpdateBean;
    /**
     * Set while a download reports progress; checkUpdateByUser refuses to start while it is true.
     */
    private boolean mIsDownloading = false;

    private AppUpdateManager() {}

    /**
     * Double-checked locking on the class monitor, so concurrent first callers end up with a
     * single instance.
     */
    public static AppUpdateManager getInstance() {
        if (sInstance == null) {
            synchronized (AppUpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new AppUpdateManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * If the threshold saved from an earlier response is above the installed versionCode, the
     * mandatory dialog opens at once with no network call. For example, stored 12 and installed 10
     * blocks the app even when offline.
     */
    public void checkUpdateAuto(WeakReference<Activity> wrActivity) {
        mWrActivity = wrActivity;
        // Captured so the asynchronous callback compares against the version read when the check
        // started.
        final int currentVersion = getVersionCode();
        int mustUpdateVersion = SPUtils.getInt("force_update_version");
        if (mustUpdateVersion > currentVersion) {
            showForceUpdateDialog();
        } else {
            ApiManager.getInstance().getApi()
                    .checkUpdate()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetConsumer<AppUpdateBean>() {
                        @Override
                        protected void onSucceed(ApiResponse<AppUpdateBean> response, AppUpdateBean data) {
                            mAppUpdateBean = data;
                            mockAppUpdateBean();
                            // Saves the server's threshold so the next launch can enforce it
                            // before any response arrives; a lower value from the server lowers it
                            // again.
                            SPUtils.putInt("force_update_version", mAppUpdateBean.getLast_version_code());
                            // Any last_version_code equal to or above the installed version forces
                            // the update. Server 10 with installed 10 shows the mandatory dialog;
                            // server 9 with installed 10 falls through to the optional check.
                            if (mAppUpdateBean.getLast_version_code() >= currentVersion) {
                                showForceUpdateDialog();
                            } else {
                                final int newestVersion = mAppUpdateBean.getVersion_code();
                                if (newestVersion > currentVersion) {
                                    sHasNewVersion = true;
                                    sUpdateHint = true;
                                    // server_version holds the version the user chose to skip. A
                                    // newer version prompts only when it exceeds that value: with
                                    // skip 14, newest 15 prompts and newest 14 stays silent.
                                    int skipVersion = SPUtils.getInt("server_version");
                                    if (newestVersion > skipVersion) {
                                        showUpdateDialog();
                                    } else {
                                        sUpdateHint = false;
                                    }
                                } else {
                                    sHasNewVersion = false;
                                    sUpdateHint = false;
                                }
                            }
                        }
                    }, new ErrorConsumer());
        }
    }

    /**
     * Unlike checkUpdateAuto, it ignores the stored threshold and the skipped version, always asks
     * the server, and tells the user when nothing newer exists.
     */
    public void checkUpdateByUser(WeakReference<Activity> wrActivity) {
        if (mIsDownloading) {
            ToastUtils.showLongToast(R.string.update_already_updating);
            return;
        }
        mWrActivity = wrActivity;
        final int currentVersion = getVersionCode();
        ApiManager.getInstance().getApi()
                .checkUpdate()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<AppUpdateBean>() {
                    @Override
                    protected void onSucceed(ApiResponse<AppUpdateBean> response, AppUpdateBean data) {
                        mAppUpdateBean = data;
                        mockAppUpdateBean();
                        // Same threshold handling as the automatic check, so a manual check can
                        // also block the app.
                        SPUtils.putInt("force_update_version", mAppUpdateBean.getLast_version_code());
                        if (mAppUpdateBean.getLast_version_code() >= currentVersion) {
                            showForceUpdateDialog();
                        } else {
                            if (mAppUpdateBean.getVersion_code() > getVersionCode()) {
                                sUpdateHint = true;
                                showUpdateDialog();
                            } else {
                                sUpdateHint = false;
                                // The activity may have been destroyed while the request was
                                // running.
                                if (mWrActivity.get() == null) return;
                                new MaterialDialog.Builder(mWrActivity.get())
                                        .content(R.string.update_already_newest)
                                        .positiveText(R.string.update_yes_i_know)
                                        .show();
                            }
                        }
                    }
                }, new ErrorConsumer());
    }

    /**
     * Reads the installed versionCode from the package manager and returns 0 if the app's own
     * package is not found, so any positive server version then counts as newer.
     */
    private int getVersionCode() {
        int versionCode = 0;

        Context context = Utils.getContext();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Non-cancelable, so the only ways out are quitting through quitApp or starting the mandatory
     * download.
     */
    private void showForceUpdateDialog() {
        if (mWrActivity.get() == null) return;
        new MaterialDialog.Builder(mWrActivity.get())
                .cancelable(false)
                .title(R.string.warning)
                .content(R.string.update_must_update)
                .contentColor(mWrActivity.get().getResources().getColor(R.color.colorTextRed))
                .negativeText(R.string.update_do_not_use_ih5)
                .negativeColor(mWrActivity.get().getResources().getColor(R.color.colorTextGrey_666666))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        quitApp();
                    }
                })
                .positiveText(R.string.update_app)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        forceUpdateApp();
                    }
                })
                .show();
    }

    private void showUpdateDialog() {
        if (mWrActivity.get() == null) return;
        // Pre-ticks the skip checkbox when the stored skip value already reaches this version.
        boolean skipped = SPUtils.getInt("server_version") >= mAppUpdateBean.getVersion_code();
        MaterialDialog dialog = new MaterialDialog.Builder(mWrActivity.get())
                .title(R.string.update_new_version)
                .content(mAppUpdateBean.getDesc() + mWrActivity.get().getString(R.string.update_keep_wifi))
                .negativeText(R.string.update_do_not_update)
                .negativeColor(mWrActivity.get().getResources().getColor(R.color.colorTextGrey_666666))
                .positiveText(R.string.update_app)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        checkWifi();
                    }
                })
                .checkBoxPromptRes(R.string.update_skip_version, skipped, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Ticking stores this version as skipped. Unticking stores one less, so
                        // the newer-than-skip test passes again: for version 15 it stores 14.
                        if (isChecked) {
                            SPUtils.putInt("server_version", mAppUpdateBean.getVersion_code());
                            sUpdateHint = false;
                        } else {
                            SPUtils.putInt("server_version", mAppUpdateBean.getVersion_code() - 1);
                        }
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * When Wi-Fi is off, asks whether to turn it on. After CHANGE_WIFI_STATE is granted, it
     * enables Wi-Fi, waits five seconds and calls itself again, so the download starts only once
     * Wi-Fi reports enabled. Cancelling, or denying the permission (the filter drops false), ends
     * the flow without downloading.
     */
    private void checkWifi() {
        if (!NetworkUtils.getWifiEnabled()) {
            new MaterialDialog.Builder(mWrActivity.get())
                    .content("当前处于移动网络，是否要打开Wifi？")
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.confirm)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            new RxPermissions(mWrActivity.get())
                                    .request(Manifest.permission.CHANGE_WIFI_STATE)
                                    .filter(new Predicate<Boolean>() {
                                        @Override
                                        public boolean test(Boolean aBoolean) throws Exception {
                                            return aBoolean;
                                        }
                                    }).subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                    NetworkUtils.setWifiEnabled(true);
                                    // The timer fires off the main thread; observeOn moves the
                                    // recheck back there because checkWifi builds dialogs.
                                    Observable.timer(5000, TimeUnit.MILLISECONDS)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Consumer<Long>() {
                                                @Override
                                                public void accept(Long aLong) throws Exception {
                                                    checkWifi();
                                                }
                                            });
                                }
                            });
                        }
                    })
                    .show();
        } else {
            downloadApp();
        }
    }

    /**
     * Optional download with no progress dialog; the listener only keeps mIsDownloading in step
     * with the download.
     */
    private void downloadApp() {
        AppDownloadManager manager = new AppDownloadManager();
        manager.downloadApk(mWrActivity.get(), mAppUpdateBean, new DownloadListener() {
            @Override
            public void onAppDownloading(int progress) {
                // 防止在下载时，多次点击
                mIsDownloading = true;
            }

            @Override
            public void onCheckerDownloadSuccess(File file) {
                mIsDownloading = false;
            }

            @Override
            public void onCheckerDownloadFail() {
                mIsDownloading = false;
            }
        });
    }

    /**
     * Needs mAppUpdateBean for the download; without it, the method fetches the response first and
     * then re-enters itself.
     */
    private void forceUpdateApp() {
        if (mAppUpdateBean == null) { // 重启后只记住了版本号，先向服务器取下载地址
            ApiManager.getInstance().getApi()
                    .checkUpdate()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetConsumer<AppUpdateBean>() {
                        @Override
                        protected void onSucceed(ApiResponse<AppUpdateBean> response, AppUpdateBean data) {
                            mAppUpdateBean = data;
                            // Re-enters with the response now stored, so the download branch runs.
                            // A failed request reopens the mandatory dialog instead of leaving the
                            // user with nothing.
                            forceUpdateApp();
                        }
                    }, new ErrorConsumer() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            super.accept(throwable);
                            showForceUpdateDialog();
                        }
                    });
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mWrActivity.get())
                .cancelable(false)
                .title(R.string.update_downloading_and_wait)
                .progress(false, 100, true)
                .progressNumberFormat("%1d/%2d");
        final MaterialDialog dialog = builder.build();
        dialog.show();
        AppDownloadManager manager = new AppDownloadManager();
        manager.downloadApk(mWrActivity.get(), mAppUpdateBean, new DownloadListener() {
            @Override
            public void onAppDownloading(int progress) {
                dialog.setProgress(progress);
                // 防止在下载时，多次点击
                mIsDownloading = true;
            }

            @Override
            public void onCheckerDownloadSuccess(File file) {
                mIsDownloading = false;
                dialog.dismiss();
                // Closes the current activity once the download reports success.
                mWrActivity.get().finish();
            }

            @Override
            public void onCheckerDownloadFail() {
                mIsDownloading = false;
                dialog.dismiss();
                // Reopens the mandatory dialog so the user can retry or quit.
                showForceUpdateDialog();
            }
        });
    }

    /**
     * Passes the activity reference to ActivityManager.popAllActivityExceptOne, then finishes that
     * activity and cancels every notification this app has posted.
     */
    private void quitApp() {
        ActivityManager.getInstance().popAllActivityExceptOne(mWrActivity);
        mWrActivity.get().finish();
        NotificationManager notificationManager = (NotificationManager) mWrActivity.get()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void mockAppUpdateBean() {
    }
}
