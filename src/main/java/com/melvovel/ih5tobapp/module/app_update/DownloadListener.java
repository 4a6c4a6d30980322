/*
 * Receives download progress, then the saved file on success or a failure signal.
 */
package com.melvovel.ih5tobapp.module.app_update;

import java.io.File;

public interface DownloadListener {

    void onAppDownloading(int progress);

    void onCheckerDownloadSuccess(File file);

    void onCheckerDownloadFail();

}
