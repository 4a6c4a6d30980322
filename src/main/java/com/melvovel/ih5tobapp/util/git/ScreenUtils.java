/*
 * Reports the display size in pixels from the application context's current display metrics.
 */
package com.melvovel.ih5tobapp.util.git;

public class ScreenUtils {

    public static int getScreenWidth() {
        return Utils.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Utils.getContext().getResources().getDisplayMetrics().heightPixels;
    }
}
