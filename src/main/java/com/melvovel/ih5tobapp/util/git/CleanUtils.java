/*
 * Deletes everything inside the internal cache, internal files and external cache directories,
 * recursing into subfolders. The external cache is only touched when SDCardUtils reports the card
 * available.
 */
package com.melvovel.ih5tobapp.util.git;

import java.io.File;

/**
 * Empties the app's cache and files directories; the directories themselves stay.
 */
public class CleanUtils {

    public static boolean cleanInternalCache() {
        return deleteFilesInDir(Utils.getContext().getCacheDir());
    }

    public static boolean cleanInternalFiles() {
        return deleteFilesInDir(Utils.getContext().getFilesDir());
    }

    public static boolean cleanExternalCache() {
        return SDCardUtils.isSDCardEnable() && deleteFilesInDir(Utils.getContext().getExternalCacheDir());
    }

    private static boolean deleteFilesInDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, which counts as a failure.
        if (files == null) {
            return false;
        }
        boolean success = true;
        for (File file : files) {
            // &= keeps deleting after a failure, so one stuck file doesn't stop the rest.
            success &= deleteFile(file);
        }
        return success;
    }

    private static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            // File.delete fails on a non-empty directory, so the directory is emptied first. Its
            // own delete below reports the result.
            deleteFilesInDir(file);
        }
        return file.delete();
    }
}
