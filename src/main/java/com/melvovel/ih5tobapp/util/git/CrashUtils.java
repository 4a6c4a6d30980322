/*
 * Installs itself as the process-wide uncaught exception handler. On a crash it writes a text
 * report with time, app version, device, thread and stack trace, then passes the same exception to
 * the handler that was set before. That keeps the platform's usual crash handling. Utils.init must
 * have run before any crash; otherwise building the report throws, the error is swallowed, and
 * only the earlier handler runs.
 */
package com.melvovel.ih5tobapp.util.git;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to a crash log, then hands it to the handler that was installed
 * before. Logs go to the "crash" folder of the app's external files dir, or of its internal files
 * dir when external storage is absent.
 */
public class CrashUtils implements Thread.UncaughtExceptionHandler {

    private static CrashUtils sInstance;

    /**
     * The handler found when init ran, or null when none was set; with null the stack trace is
     * only printed.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashUtils() {
    }

    public static CrashUtils getInstance() {
        if (sInstance == null) {
            synchronized (CrashUtils.class) {
                if (sInstance == null) {
                    sInstance = new CrashUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * Installs this handler. Calling it again keeps the handler first seen, so it never wraps
     * itself.
     */
    public void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Catching Throwable means no failure while writing the report can keep the exception from
        // reaching the earlier handler.
        try {
            writeCrashLog(thread, throwable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (mDefaultHandler != null) {
            // Passing the crash on lets the earlier handler finish it, which on Android normally
            // ends the process.
            mDefaultHandler.uncaughtException(thread, throwable);
        } else {
            throwable.printStackTrace();
        }
    }

    private void writeCrashLog(Thread thread, Throwable throwable) throws IOException {
        Context context = Utils.getContext();
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files dir is the fallback.
        File dir = context.getExternalFilesDir("crash");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "crash");
        }
        // A failed mkdirs becomes an IOException, which uncaughtException catches and prints.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        Date now = new Date();
        // Milliseconds in the file name keep two crashes within the same second from writing to
        // one file.
        String name = "crash_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(now) + ".txt";
        PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, name)));
        try {
            pw.println("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            // Missing package info only drops the version line; the rest of the report is still
            // written.
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                pw.println("App version: " + pi.versionName + " (" + pi.versionCode + ")");
            } catch (Exception ignored) {
            }
            pw.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + " (API " + Build.VERSION.SDK_INT + ")");
            pw.println("Thread: " + thread.getName());
            pw.println();
            throwable.printStackTrace(pw);
        } finally {
            // Closing in finally flushes the buffered writer even when printing fails, so whatever
            // was written reaches the file.
            pw.close();
        }
    }
}
