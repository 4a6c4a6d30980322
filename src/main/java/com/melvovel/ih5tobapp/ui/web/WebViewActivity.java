/*
 * onLayoutFinished builds a progress-showing WebView in code, applies the settings, attaches the
 * bridge and loads the url. Other code reaches the page through post and evaluateJavascript and
 * can show or hide the top bar. Results of activities started for the page return through
 * onActivityResult into the bridge. onStop and onDestroy pass the lifecycle to the bridge, and
 * onDestroy also tears down the WebView.
 */
package com.melvovel.ih5tobapp.ui.web;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.kevin.pictureselector.ImagePicker;
import com.kevin.pictureselector.bean.ImageItem;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.view.TopBar;
import com.melvovel.ih5tobapp.view.progress_webview.ProgressWebChromeClient;
import com.melvovel.ih5tobapp.view.progress_webview.ProgressWebView;
import com.socks.library.KLog;

import java.util.ArrayList;

/**
 * Hosts a web app: loads the "url" extra, shows the page title, and exposes {@link WebInterface}
 * to the page's scripts as window.ih5native.
 */
public class WebViewActivity extends BaseActivity {

    /** Name under which the page reaches the bridge. */
    private static final String JS_INTERFACE_NAME = "ih5native";

    private TopBar mTopBar;
    private FrameLayout mWebViewContainer;
    private WebView mWebView;
    /**
     * The bridge exposed to the page, which also receives activity results and lifecycle calls.
     */
    private WebInterface mWebInterface;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void findView() {
        mTopBar = findViewById(R.id.top_bar);
        mWebViewContainer = findViewById(R.id.web_view_container);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        mWebView = new ProgressWebView(this);
        mWebViewContainer.addView(mWebView);
        initWebView();
        // The interface is added before loadUrl so it exists when the first page's scripts run.
        mWebInterface = new WebInterface(this);
        mWebView.addJavascriptInterface(mWebInterface, JS_INTERFACE_NAME);
        String url = getIntent().getStringExtra("url");
        KLog.i(url);
        // An empty or missing url leaves a blank page.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on for the page and the bridge; DOM storage turns on localStorage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Zooming is off; the built-in controls are enabled but never displayed.
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(true);
        // Local files may load, but scripts in file URLs cannot read other file URLs.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed content mode exists from Lollipop on and lets HTTPS pages load some HTTP
            // content.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Returning false lets this WebView load every link itself, so navigation stays inside.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        mWebView.setWebChromeClient(new ProgressWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Each page's title becomes the top bar text.
                mTopBar.setTopicText(title);
            }
        });
    }

    /**
     * Runs the runnable on the UI thread; at once when already there.
     */
    public void post(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Runs the script in the page. Safe to call from any thread.
     */
    public void evaluateJavascript(final String js) {
        post(new Runnable() {
            @Override
            public void run() {
                // After onDestroy the view is null, so scripts queued later are dropped.
                if (mWebView == null) {
                    return;
                }
                // evaluateJavascript exists from KitKat on; older versions run the script as a
                // javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript(js, null);
                } else {
                    mWebView.loadUrl("javascript:" + js);
                }
            }
        });
    }

    public void setTopBarVisible(boolean visible) {
        mTopBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is none.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picked images go to the bridge only for the picker's request and result codes with a
        // non-null list.
        if (requestCode == WebInterface.CHOOSE_IMG && resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null) {
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            if (images != null) {
                mWebInterface.chooseImageSuccess(images);
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Request code 1 with RESULT_OK passes the returned intent to onScanQRSuccess.
            mWebInterface.onScanQRSuccess(data);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mWebInterface.onStop();
    }

    @Override
    protected void onDestroy() {
        // The bridge cleans up first, while the WebView still exists; the view is removed from its
        // parent before destroy and then nulled so later scripts are skipped.
        mWebInterface.onDestroy();
        if (mWebView != null) {
            mWebViewContainer.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
