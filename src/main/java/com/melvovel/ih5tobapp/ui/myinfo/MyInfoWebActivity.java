/*
 * Shows a web page in a ProgressWebView chosen by the "url_type" extra: "company_intro" and
 * "help_center" map to two paths under the API domain, and any other value maps to a fixed
 * address. onLayoutFinished builds the WebView in code, adds it to the container, configures it in
 * initWebView and then loads the URL. Page titles update the top bar, and onDestroy detaches and
 * destroys the WebView.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.view.TopBar;
import com.melvovel.ih5tobapp.view.progress_webview.ProgressWebChromeClient;
import com.melvovel.ih5tobapp.view.progress_webview.ProgressWebView;
import com.socks.library.KLog;

public class MyInfoWebActivity extends BaseActivity {

    /**
     * Built once at class load by joining ApiManager's domain directly to a path that has no
     * leading slash, so the domain string must supply the separator.
     */
    private static final String URL_COMPANY_INTRO =
            ApiManager.getInstance().getDomain() + "home/sys/company-info";
    private static final String URL_HELP_CENTER =
            ApiManager.getInstance().getDomain() + "home/sys/use-help";

    private WebView mWebView;
    private TopBar mTopBar;
    private FrameLayout mWebViewContainer;
    private String mUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_myinfo_web;
    }

    @Override
    protected void findView() {
        mTopBar = findViewById(R.id.top_bar);
        mWebViewContainer = findViewById(R.id.web_view_container);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // The view is created in code, not in the layout, so onDestroy can detach and destroy it.
        mWebView = new ProgressWebView(this);
        mWebViewContainer.addView(mWebView);
        String mUrlType = getIntent().getStringExtra("url_type");
        // Values other than the two known keys fall through to the default address.
        switch (mUrlType) {
            case "company_intro":
                mUrl = URL_COMPANY_INTRO;
                break;
            case "help_center":
                mUrl = URL_HELP_CENTER;
                break;
            default:
                mUrl = "https://www.app-vendor.example";
                break;
        }
        // Settings and clients are installed before loadUrl so the first page already uses them.
        initWebView();
        KLog.i(mUrl);
        mWebView.loadUrl(mUrl);
    }

    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is enabled for every page this screen loads, including pages reached by
        // following links.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);//不支持缩放
        webSettings.setBuiltInZoomControls(true);//启用内置缩放机制
        webSettings.setDisplayZoomControls(false);//不显示缩放控件
        webSettings.setUseWideViewPort(true);//支持viewport
        webSettings.setLoadWithOverviewMode(true);//缩小内容以适应屏幕宽度
        webSettings.setSaveFormData(true);//保存表单数据
        webSettings.setAllowFileAccess(true);//是否允许访问文件
        webSettings.setAllowFileAccessFromFileURLs(false);//不允许file URL中的js访问其他file URL
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//布局算法
        webSettings.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 允许https页面加载http图片等被动资源，http脚本不加载
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // 页面内跳转都在当前WebView中加载
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return super.shouldOverrideUrlLoading(view, request);
            }

        });

        mWebView.setWebChromeClient(new ProgressWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The top bar title follows each title the loaded page reports.
                mTopBar.setTopicText(title);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy before onLayoutFinished created the view. It is removed
        // from its container before destroy() so no detached view is left attached.
        if (mWebView != null) {
            mWebViewContainer.removeView(mWebView);
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
