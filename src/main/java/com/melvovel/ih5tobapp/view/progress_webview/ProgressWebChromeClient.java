package com.melvovel.ih5tobapp.view.progress_webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Moves the progress bar of a ProgressWebView as the page loads.
 */
public class ProgressWebChromeClient extends WebChromeClient {

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (view instanceof ProgressWebView) {
            ((ProgressWebView) view).setProgress(newProgress);
        }
        super.onProgressChanged(view, newProgress);
    }
}
