/*
 * Downloads and installs an app update APK while reporting progress through a status bar
 * notification and an optional listener. downloadApk first checks for an APK already saved under
 * the same versioned name. It installs that file if checkAPKIsExists accepts it; otherwise it
 * posts a notification, enqueues the request on the shared OkHttp client, and updates the same
 * notification from the callback's progress, success and failure methods. The static sLastProgress
 * is shared by every instance and reset at the start of each call.
 */
package com.melvovel.ih5tobapp.module.app_update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.NotificationCompat;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.bean.api.AppUpdateBean;
import com.melvovel.ih5tobapp.util.MyUtils;
import com.socks.library.KLog;

import java.io.File;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class AppDownloadManager {
    /**
     * Static, so it is shared by every instance and by overlapping downloads; it keeps the last
     * percentage shown in the notification.
     */
    private static int sLastProgress = 0; //上次的进度

    /**
     * The listener may be null; when it is present it hears about progress, success with the saved
     * file, and failure.
     */
    public void downloadApk(final Activity activity, final AppUpdateBean bean, final DownloadListener listener) {//下载apk
        // With no download URL the call returns at once, and the listener is not called at all.
        if (bean.getDownload_url() == null || bean.getDownload_url().isEmpty()) {
            return;
        }
        sLastProgress = 0; //重置为0
        // The file name carries the version, so version_num 12 gives exampleapp_12.apk in the app
        // directory, and each version gets its own file.
        final String appName = "exampleapp_" + bean.getVersion_num() + ".apk";
        final String downloadFilePath = MyUtils.getInstance()
                .getAppDir() + File.separator + appName;
        // A file already saved under that name skips the download: the listener gets success right
        // away and installation starts from the existing file.
        if (checkAPKIsExists(activity, downloadFilePath)) {//安装包存在
            if (listener != null)
                listener.onCheckerDownloadSuccess(new File(downloadFilePath));
            MyUtils.installApk(activity, new File(downloadFilePath));
        } else {

            // Every notify in this class uses id 0, so each update replaces the previous
            // notification instead of adding a new one.
            final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);

            // Tapping the notification reopens the same activity class with isRetry false, so it
            // can tell a first download from a retry.
            Intent intent = new Intent(activity, activity.getClass());
            intent.putExtra("isRetry", false);//是否是重试，用于区分是最初的下载还是失败重试
            final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(activity.getString(R.string.app_name));
            builder.setTicker(activity.getString(R.string.downloading));//"正在下载"
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Kept ongoing so it can't be swiped away mid-download; the success and failure paths
            // both set it back to false.
            builder.setOngoing(true);//设置不可清除
            builder.setContentText(String.format(activity.getString(R.string.download_progress), 0));

            Notification notification = builder.build();
            notification.defaults = Notification.DEFAULT_SOUND;  //设置为默认的声音
            manager.notify(0, notification);
            final Request request = new Request.Builder().url(bean.getDownload_url()).build();
            // The request runs asynchronously; FileDownloadCallBack is given the target directory
            // and file name, and reports through the three methods below.
            ApiManager.getInstance().getOkHttpClient()
                    .newCall(request)
                    .enqueue(new FileDownloadCallBack(MyUtils.getInstance()
                            .getAppDir()
                            .getAbsolutePath(), appName) {

                        @Override
                        public void onSuccess(File file, Call call, Response response) {
                            //下载完成进行相关逻辑操作
                            /**
                             * 7.0以上跳转安装
                             */
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri downUri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                downUri = FileProvider.getUriForFile(activity,
                                        activity.getPackageName() + ".versionProvider", file);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                downUri = Uri.fromFile(file);
                            }
                            intent.setDataAndType(downUri, "application/vnd.android.package-archive");
                            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(pendingIntent);
                            builder.setContentText(activity.getString(R.string.download_finish));
                            KLog.i();
                            // Fills the bar to 100 of 100 on success.
                            builder.setProgress(100, 100, false);
                            builder.setOngoing(false);
                            Notification nf = builder.build();
                            nf.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                            manager.notify(0, nf);

                            if (listener != null)
                                listener.onCheckerDownloadSuccess(file);

                            // Installation starts straight away, whether or not the user taps the
                            // finished notification.
                            MyUtils.installApk(activity, file);
                        }

                        @Override
                        public void onDownloading(int progress) {
                            // The notification is redrawn only when progress has risen by at least
                            // one point since the last redraw; for example 41 after 40 redraws, a
                            // repeated 40 does not, while the listener still receives every call.
                            if ((progress - sLastProgress) >= 1) {
                                sLastProgress = progress;
                                builder.setContentText(String.format(activity.getString(R.string.download_progress), progress));
                                builder.setProgress(100, progress, false);
                                manager.notify(0, builder.build());
                            }
                            if (listener != null) {
                                listener.onAppDownloading(progress);
                            }
                        }

                        @Override
                        public void onDownloadFailed() {

                            // On failure, tapping the notification reopens the activity with
                            // isRetry true so it can start the download again.
                            Intent intent = new Intent(activity, activity.getClass());
                            intent.putExtra("isRetry", true);//是否是重试，用于区分是最初的下载还是失败重试
                            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(pendingIntent);
                            builder.setContentText(activity.getString(R.string.download_fail));
                            // Empties the bar and lets the notification be dismissed, since the
                            // download has stopped.
                            builder.setProgress(100, 0, false);
                            builder.setOngoing(false);
                            manager.notify(0, builder.build());

                            if (listener != null) {
                                listener.onCheckerDownloadFail();
                            }
                        }
                    });
        }
    }

    /**
     * Returns true only when the file exists, its package name equals this app's, and its version
     * code differs from the installed version code.
     */
    public boolean checkAPKIsExists(Context context, String apkPath) {
        File apkFile = new File(apkPath);
        if (apkFile.exists()) {
            try {
                // Reads the package info stored inside the APK file without installing it.
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                int apkVersionCode = info.versionCode;
                KLog.i("本地安装包版本号：" + apkVersionCode + "\n 当前app版本号：" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                if (info != null) {
                    if (context.getPackageName().equals(info.packageName)) {//包名要相同
                        int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;//当前app版本号
                        // The check is "differs", not "is newer", so a saved APK with an older
                        // version code also counts as usable.
                        if (currentVersionCode != apkVersionCode) //本地安装包版本号 != 当前app版本号
                            return true;
                    }
                }
            } catch (Exception e) {
            }
        }
        // Reached when the file is missing, the package name differs, the version codes are equal,
        // or any exception was thrown along the way.
        return false;
    }
}
