package com.melvovel.ih5tobapp.view.progress_webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * WebView with a 3dp horizontal progress bar along its top edge, moved by
 * ProgressWebChromeClient and hidden once a page has loaded.
 */
public class ProgressWebView extends WebView {

    private ProgressBar mProgressBar;

    public ProgressWebView(Context context) {
        this(context, null);
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        int height = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
        mProgressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0));
        addView(mProgressBar);
        setWebChromeClient(new ProgressWebChromeClient());
    }

    /**
     * Shows the bar at this value below 100 and hides it at 100.
     */
    public void setProgress(int progress) {
        if (progress >= 100) {
            mProgressBar.setVisibility(GONE);
        } else {
            if (mProgressBar.getVisibility() != VISIBLE) {
                mProgressBar.setVisibility(VISIBLE);
            }
            mProgressBar.setProgress(progress);
        }
    }
}
