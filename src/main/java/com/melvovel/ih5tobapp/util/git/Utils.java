package com.melvovel.ih5tobapp.util.git;

import android.content.Context;

/**
 * Holds the application context for the other utilities. MyApplication calls init first.
 */
public class Utils {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        if (sContext != null) {
            return sContext;
        }
        throw new NullPointerException("Utils.init(Context) has not been called");
    }
}
