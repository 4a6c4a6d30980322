// Stand-in for the Alibaba cloud push SDK (not served by any registry here): the push channel.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {

    /** Registers this device; the callback runs on the calling thread with the device id. */
    void register(Context context, CommonCallback callback);

    /** This device's id; PushServiceFactory.init must have been called first. */
    String getDeviceId();
}
