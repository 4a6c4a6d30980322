// Stand-in for the Alibaba cloud push SDK (not served by any registry here): no push service is
// rebuilt. Registration always succeeds with a device id made on this device: a random UUID kept
// in the SharedPreferences "push_sdk", so it stays the same across runs.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public final class PushServiceFactory {

    private static final String TAG = "PushServiceFactory";
    private static final String PREFS_NAME = "push_sdk";
    private static final String KEY_DEVICE_ID = "device_id";

    private static Context sContext;
    private static final CloudPushService sCloudPushService = new CloudPushService() {
        @Override
        public void register(Context context, CommonCallback callback) {
            String deviceId = getDeviceId();
            Log.i(TAG, "registered, device id " + deviceId);
            callback.onSuccess(deviceId);
        }

        @Override
        public String getDeviceId() {
            SharedPreferences prefs = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String deviceId = prefs.getString(KEY_DEVICE_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
            }
            return deviceId;
        }
    };

    private PushServiceFactory() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static CloudPushService getCloudPushService() {
        return sCloudPushService;
    }
}
