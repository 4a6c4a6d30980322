// Stand-in for the KLog library (not served by any registry here): a logger that writes to
// android.util.Log.i under one tag.
package com.socks.library;

import android.util.Log;

public final class KLog {

    private static String sTag;

    private KLog() {
    }

    /**
     * @param isShowLog ignored: the app always passes true, so every call logs
     * @param tag       tag of every line written
     */
    public static void init(boolean isShowLog, String tag) {
        sTag = tag;
    }

    /** Logs only that it was called. */
    public static void i() {
        Log.i(sTag, "execute");
    }

    public static void i(Object msg) {
        Log.i(sTag, String.valueOf(msg));
    }
}
