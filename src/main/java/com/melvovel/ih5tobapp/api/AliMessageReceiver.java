package com.melvovel.ih5tobapp.api;

import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.socks.library.KLog;

/**
 * Receives push messages; the title names the message type and sets the matching flag in
 * AliMessageUtils.
 */
public class AliMessageReceiver extends MessageReceiver {

    @Override
    protected void onMessage(Context context, String title, String content) {
        KLog.i(title + ": " + content);
        if ("kick_out".equals(title)) {
            AliMessageUtils.sWasKickOut = true;
        } else if ("new_case".equals(title)) {
            AliMessageUtils.sNewCaseBadge = true;
        } else if ("new_invite".equals(title)) {
            AliMessageUtils.sNewInvite = true;
        } else if ("new_message".equals(title)) {
            AliMessageUtils.sNewMessage = true;
        }
    }
}
