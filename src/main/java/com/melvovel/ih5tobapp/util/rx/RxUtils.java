/*
 * Singleton helper that disposes RxJava subscriptions, skipping null and already disposed ones and
 * logging each one it disposes.
 */
package com.melvovel.ih5tobapp.util.rx;

import com.socks.library.KLog;

import io.reactivex.disposables.Disposable;

public class RxUtils {

    private static RxUtils sInstance;

    private RxUtils() {
    }

    public static RxUtils getInstance() {
        if (sInstance == null) {
            synchronized (RxUtils.class) {
                if (sInstance == null) {
                    sInstance = new RxUtils();
                }
            }
        }
        return sInstance;
    }

    public void dispose(Disposable disposable) {
        // Null or already disposed entries are skipped, so calling this twice on the same
        // disposable does nothing the second time.
        if (disposable != null && !disposable.isDisposed()) {
            KLog.i();
            disposable.dispose();
        }
    }

    /**
     * Each element goes through the single overload, so nulls inside the array are skipped too.
     * For example, dispose(a, null, b) disposes a and b.
     */
    public void dispose(Disposable... disposables) {
        for (Disposable disposable : disposables) {
            dispose(disposable);
        }
    }
}
