// Stand-in for the Alibaba cloud push SDK (not served by any registry here): the Huawei push
// channel is not rebuilt; registering only logs.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public final class HuaWeiRegister {

    private HuaWeiRegister() {
    }

    public static void register(Context context) {
        Log.i("HuaWeiRegister", "Huawei push channel not available");
    }
}
