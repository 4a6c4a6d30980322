// Stand-in for the RxPermissions library (not served by any registry here): the headless
// Fragment that asks the system and receives onRequestPermissionsResult.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

/**
 * Added under the tag "RxPermissions". Each request gets its own request code, so requests that
 * overlap are answered separately.
 */
public class RxPermissionsFragment extends Fragment {

    interface ResultCallback {
        void onResult(boolean granted);
    }

    private final SparseArray<ResultCallback> mCallbacks = new SparseArray<>();
    private int mNextRequestCode = 1;

    void requestPermissions(String[] permissions, ResultCallback callback) {
        // Support fragments may only use the lower 16 bits of a request code.
        int requestCode = mNextRequestCode;
        mNextRequestCode = mNextRequestCode % 0xffff + 1;
        mCallbacks.put(requestCode, callback);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        ResultCallback callback = mCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        mCallbacks.remove(requestCode);
        // An empty result means the request was interrupted; that counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        callback.onResult(granted);
    }
}
