package com.melvovel.ih5tobapp.ui.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;

/**
 * A web app open in WebViewActivity, and its page's side of the bridge: the WebInterface attached
 * as "ih5native" and the scripts the app runs in the page.
 */
public abstract class WebPageTest extends AppTestBase {

    protected WebViewActivity mWeb;
    protected WebView mWebView;
    protected WebInterface mBridge;

    protected void open(String url) {
        mWeb = launch(WebViewActivity.class, new Intent(mApp, WebViewActivity.class).putExtra("url", url));
        mWebView = (WebView) ((ViewGroup) mWeb.findViewById(R.id.web_view_container)).getChildAt(0);
        mBridge = (WebInterface) shadowOf(mWebView).getJavascriptInterface("ih5native");
    }

    /** The last script the app ran in the page, or "". */
    protected String lastJs() {
        String js = shadowOf(mWebView).getLastEvaluatedJavascript();
        return js == null ? "" : js;
    }

    /** Waits for the app to call the page's callback and returns its JSON argument. */
    protected String awaitJs(String callback) {
        waitFor(() -> lastJs().startsWith("ih5kit." + callback + "("));
        String js = lastJs();
        return js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
    }
}
