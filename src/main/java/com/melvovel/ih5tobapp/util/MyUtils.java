/*
 * Gathers app-wide helpers that all reach the system through the application context held by
 * Utils. They cover a connectivity check, a short vibration, dp-to-pixel rounding, sending the
 * push device id to the server, a running-service lookup, Base64 file encoding, the external app
 * folder, and intents for location settings and APK install. Most are static. vibrate, getAppDir
 * and startLocationSystem are instance methods reached through the lazily created getInstance
 * singleton. Any method that calls Utils.getContext throws unless Utils.init has already run.
 */
package com.melvovel.ih5tobapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.util.git.Utils;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.socks.library.KLog;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MyUtils {

    /**
     * Created on the first getInstance call. MyUtils keeps no state, so the instance only gives
     * access to the non-static helpers.
     */
    private static MyUtils sInstance;

    private MyUtils() {
    }

    public static MyUtils getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops a thread
        // that waited on the lock from creating a second one.
        if (sInstance == null) {
            synchronized (MyUtils.class) {
                if (sInstance == null) {
                    sInstance = new MyUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network instead of throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void vibrate() {
        Vibrator vibrator = (Vibrator) Utils.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        // VibrationEffect exists only from API 26. Older releases take the plain duration in
        // milliseconds, so both branches vibrate for 100 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(100);
        }
    }

    public static int dp2px(float dpValue) {
        float density = Utils.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 10dp
        // at density 2.75 gives 27.5 + 0.5 = 28, not 27.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * Sends the push device id to the server, only for a signed-in user. Failures are logged.
     */
    public static void setDeviceId() {
        // SPUtils returns "" for a missing key, so no stored login id means nobody is signed in
        // and nothing is sent.
        if (TextUtils.isEmpty(SPUtils.getString("login_id"))) {
            return;
        }
        final String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        // The push SDK may not have a device id yet, and an empty one is never sent.
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // subscribeOn runs the request on the io scheduler, so the caller returns at once. The
        // outcome only reaches the log lines below, and the last consumer receives errors raised
        // by the stream itself.
        ApiManager.getInstance().getApi()
                .setDeviceId(deviceId)
                .subscribeOn(Schedulers.io())
                .subscribe(new NetConsumer<String>() {
                    @Override
                    protected void onSucceed(ApiResponse<String> response, String data) {
                        KLog.i("device id set: " + deviceId);
                    }

                    @Override
                    protected void onFailed(ApiResponse<String> response) {
                        KLog.i("set device id failed: " + response.getMessage());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        KLog.i("set device id failed: " + throwable);
                    }
                });
    }

    /**
     * Whether a service with this class name is running.
     */
    public static boolean isServiceWork(String className) {
        android.app.ActivityManager am = (android.app.ActivityManager) Utils.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service with no cap. From API 26 the system
        // returns only the caller's own services, so only this app's services can match there.
        List<android.app.ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (android.app.ActivityManager.RunningServiceInfo info : services) {
            // The full class name must match exactly, e.g. com.example.PushService.
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base64 (no line breaks) of the file's bytes; "" when it cannot be read.
     */
    public static String bitmapToString(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until read returns -1 at end of file, so a file of any size is
            // copied whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // NO_WRAP keeps the whole encoding on one line, without the line breaks the default
            // flag inserts.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Closing in finally releases the stream on both the return and the IOException path.
            // A failing close leaves the result unchanged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The app's folder on external storage, made if missing.
     */
    public File getAppDir() {
        // The iH5 folder sits under the shared external storage root, not the app-private external
        // dir.
        File dir = new File(Environment.getExternalStorageDirectory(), "iH5");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public void startLocationSystem(Activity activity) {
        // Opens the system screen where the user switches location providers on. No result comes
        // back to the activity.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Opens the package installer; from API 24 the file is shared through the versionProvider
     * FileProvider.
     */
    public static void installApk(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".versionProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
