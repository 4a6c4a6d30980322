// Stand-in for the KLog library (not served by any registry here): a logger that writes to
// android.util.Log.i under one tag and prefixes each line with the calling class, method and line.
package com.socks.library;

import android.util.Log;

public final class KLog {

    private static final int MAX_LENGTH = 3000;

    private static boolean sIsShowLog = true;
    private static String sTag = "KLog";

    private KLog() {
    }

    /**
     * @param isShowLog false turns every call into a no-op
     * @param tag       tag of every line written
     */
    public static void init(boolean isShowLog, String tag) {
        sIsShowLog = isShowLog;
        if (tag != null && tag.length() > 0) {
            sTag = tag;
        }
    }

    /** Logs only where it is called from. */
    public static void i() {
        print("execute");
    }

    public static void i(Object msg) {
        print(String.valueOf(msg));
    }

    private static void print(String msg) {
        if (!sIsShowLog) {
            return;
        }
        // [0] is print, [1] the public method, [2] its caller.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String head = "";
        if (stack.length > 2) {
            StackTraceElement caller = stack[2];
            String className = caller.getClassName();
            head = "[ (" + caller.getFileName() + ":" + caller.getLineNumber() + ")#"
                    + className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + " ] ";
        }
        String text = head + msg;
        for (int start = 0; start < text.length(); start += MAX_LENGTH) {
            Log.i(sTag, text.substring(start, Math.min(text.length(), start + MAX_LENGTH)));
        }
    }
}
