// Stand-in for the Alibaba cloud push SDK (not served by any registry here): the app's receiver
// base class. A message is the broadcast "com.alibaba.sdk.android.push.RECEIVE" with String
// extras "title" and "content".
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class MessageReceiver extends BroadcastReceiver {

    /** The app's manifest registers its receiver for that action only. */
    @Override
    public void onReceive(Context context, Intent intent) {
        onMessage(context, intent.getStringExtra("title"), intent.getStringExtra("content"));
    }

    protected abstract void onMessage(Context context, String title, String content);
}
