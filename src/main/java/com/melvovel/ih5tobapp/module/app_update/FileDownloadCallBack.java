/*
 * OkHttp callback that streams a response body into the file path/name and reports progress,
 * success or failure through abstract methods. Each report is posted to the main thread through a
 * Handler. OkHttp runs onResponse off the main thread, so the file writing happens there while
 * subclasses receive only main-thread calls.
 */
package com.melvovel.ih5tobapp.module.app_update;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 *	文件下载回调
 */

public abstract class FileDownloadCallBack implements Callback {
    /**
     * Bound to the main looper, so callbacks reach the UI thread whichever thread built this
     * object.
     */
    private Handler handler;
    private String path;
    private String name;

    public FileDownloadCallBack(String path, String name) {
        this.path = path;
        this.name = name;

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFailure(Call call, IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDownloadFailed();
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        InputStream inputStream = null;
        byte[] buf = new byte[2048];
        int len;
        FileOutputStream fos = null;
        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        try {
            inputStream = response.body().byteStream();
            // Turns a non-2xx status into an exception, so the catch block reports failure instead
            // of saving an error body as the file.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            final long total = response.body().contentLength();
            File file = new File(path, name);
            // An existing file is deleted, and FileOutputStream then creates it empty, so no
            // earlier content remains.
            if (file.exists()){
                file.delete();
            }else {
                file.createNewFile();
            }

            fos = new FileOutputStream(file);
            long sum = 0;
            while ((len = inputStream.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                // Bytes read as a share of Content-Length: 512000 of 2048000 gives 25. One update
                // is posted per chunk, so the same value may repeat.
                final int progress = (int) (sum * 1.0f / total * 100);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDownloading(progress);
                    }
                });

            }
            fos.flush();
            // Posted only after the loop ends and the stream is flushed, so onSuccess is reached
            // only once the whole body has been read.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(file, call, response);
                }
            });
        } catch (Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadFailed();
                }
            });
        } finally {
            // Close errors are ignored because the outcome has already been posted.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public abstract void onDownloading(int progress);

    public abstract void onSuccess(File file, Call call, Response response);

    public abstract void onDownloadFailed();
}
