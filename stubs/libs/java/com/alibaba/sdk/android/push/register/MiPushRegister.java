// Stand-in for the Alibaba cloud push SDK (not served by any registry here): the Xiaomi push
// channel is not rebuilt; registering only logs.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public final class MiPushRegister {

    private MiPushRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
        Log.i("MiPushRegister", "Xiaomi push channel not available; app id " + appId);
    }
}
