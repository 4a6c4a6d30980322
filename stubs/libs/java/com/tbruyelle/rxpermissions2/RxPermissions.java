// Stand-in for the RxPermissions library (not served by any registry here): runtime permission
// requests as an Observable, asked through a headless support Fragment.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final FragmentActivity mActivity;

    /**
     * Takes any Activity so callers holding a plain Activity reference compile; it must be a
     * FragmentActivity (every screen of the app is one).
     */
    public RxPermissions(Activity activity) {
        mActivity = (FragmentActivity) activity;
    }

    /**
     * On subscribe, emits once whether all permissions are granted, then completes. Those not
     * granted yet are asked for first; if none is missing, true is emitted at once.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                getFragment().requestPermissions(
                        missing.toArray(new String[missing.size()]),
                        new RxPermissionsFragment.ResultCallback() {
                            @Override
                            public void onResult(boolean granted) {
                                emitter.onNext(granted);
                                emitter.onComplete();
                            }
                        });
            }
        });
    }

    private RxPermissionsFragment getFragment() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }
}
