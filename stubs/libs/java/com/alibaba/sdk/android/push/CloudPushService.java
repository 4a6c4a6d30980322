// Stand-in for the Alibaba cloud push SDK (not served by any registry here): the push channel.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {

    /** Registers this device; the callback runs on the calling thread with the device id. */
    void register(Context context, CommonCallback callback);

    /** This device's id, or null before PushServiceFactory.init. */
    String getDeviceId();
}
