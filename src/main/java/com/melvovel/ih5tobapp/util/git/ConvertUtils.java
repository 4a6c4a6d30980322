package com.melvovel.ih5tobapp.util.git;

public class ConvertUtils {

    private static final long KB = 1024;
    private static final long MB = 1024 * KB;
    private static final long GB = 1024 * MB;

    /**
     * The size as a whole number in the largest fitting unit, rounded down: 1536 gives "1KB".
     */
    public static String byte2FitMemorySizeInteger(long byteNum) {
        if (byteNum < KB) {
            return Math.max(byteNum, 0) + "B";
        } else if (byteNum < MB) {
            return byteNum / KB + "KB";
        } else if (byteNum < GB) {
            return byteNum / MB + "MB";
        } else {
            return byteNum / GB + "GB";
        }
    }
}
