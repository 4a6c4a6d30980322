package com.melvovel.ih5tobapp.util.git;

import java.io.File;

public class FileUtils {

    /**
     * Total bytes of all files under dir; 0 for null or a missing path.
     */
    public static long getDirLength(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return dir.length();
        }
        long len = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                len += getDirLength(file);
            }
        }
        return len;
    }
}
