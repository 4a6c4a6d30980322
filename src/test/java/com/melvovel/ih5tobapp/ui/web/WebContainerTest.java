/*
 * Tests the web screen as a container. It loads the URL, takes the page title into the top bar,
 * shows a progress bar while loading and walks back through history before closing. Page calls
 * through mBridge hide and show the top bar and go to the root. User info is fetched once and then
 * cached, a location opens the map screen, and the network type is reported. The WebChromeClient
 * callbacks are called by hand through the WebView shadow.
 */
package com.melvovel.ih5tobapp.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.module.jsutil.BaiduMapActivity;
import com.melvovel.ih5tobapp.util.git.SPUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class WebContainerTest extends WebPageTest {

    private void openApp() {
        open(mServer.url() + "home/wapp/w201");
    }

    /** The URL is loaded, the page titles the bar, the bar shows progress, back walks history then closes. */
    @Test
    public void loadsPageWithTitleProgressAndHistory() {
        openApp();
        // The URL passed to open is loaded as is.
        assertEquals(mServer.url() + "home/wapp/w201", shadowOf(mWebView).getLastLoadedUrl());
        shadowOf(mWebView).getWebChromeClient().onReceivedTitle(mWebView, "客户拜访");
        assertEquals("客户拜访", ((TextView) mWeb.findViewById(R.id.top_bar_topic_tv)).getText().toString());
        // The progress bar is the WebView's first child.
        ProgressBar bar = (ProgressBar) mWebView.getChildAt(0);
        shadowOf(mWebView).getWebChromeClient().onProgressChanged(mWebView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Partial progress shows the bar at that value; 100 hides it.
        assertEquals(40, bar.getProgress());
        shadowOf(mWebView).getWebChromeClient().onProgressChanged(mWebView, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // Two history entries let the WebView go back once.
        shadowOf(mWebView).pushEntryToHistory(mServer.url() + "home/wapp/w201");
        shadowOf(mWebView).pushEntryToHistory(mServer.url() + "home/wapp/w201#list");
        // The top-left control goes back in history without closing the screen.
        click(mWeb, R.id.top_left_tv);
        assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
        assertFalse(mWeb.isFinishing());
        // With the history walked, back closes the screen.
        mWeb.onBackPressed();
        assertTrue(mWeb.isFinishing());
    }

    /** The page hides and shows the top bar and goes back to the app's root. */
    @Test
    public void pageTogglesTopBarAndGoesToRoot() {
        openApp();
        View topBar = mWeb.findViewById(R.id.top_bar);
        // Method names are spelled as the bridge declares them.
        mBridge.nativeHideNavgationBar();
        assertEquals(View.GONE, topBar.getVisibility());
        mBridge.nativeShowNavgationBar();
        assertEquals(View.VISIBLE, topBar.getVisibility());
        mBridge.nativeGoToRoot();
        assertTrue(mWeb.isFinishing());
    }

    /** User info comes from the server the first time, then from the cache. */
    @Test
    public void userInfoFetchedThenCached() {
        signIn(MEMBER);
        // The stored login_id is what the page receives as app_token.
        String loginId = SPUtils.getString("login_id");
        openApp();
        mBridge.nativeGetUserinfo();
        String json = awaitJs("getUserinfoSuccess");
        JsonObject info = new JsonParser().parse(json).getAsJsonObject();
        assertEquals(mServer.nicknameOf(MEMBER), info.get("nickname").getAsString());
        assertEquals("2", info.get("id").getAsString());
        assertEquals(loginId, info.get("app_token").getAsString());

        // After the server reset, the second call still returns the same JSON, so it came from the
        // cache and not from the server.
        mServer.reset();
        mWebView.evaluateJavascript("", null);
        mBridge.nativeGetUserinfo();
        // The cached answer runs as the same success callback.
        assertEquals("ih5kit.getUserinfoSuccess(" + json + ");", lastJs());
    }

    /** A location from the page opens the map screen with its name and address. */
    @Test
    public void opensLocationOnMap() {
        openApp();
        // The page sends coordinates, name, address and scale; the map screen shows the name and
        // address.
        mBridge.nativeOpenLocation("{\"latitude\":39.9087,\"longitude\":116.3975,\"name\":\"天安门\","
                + "\"address\":\"北京市东城区\",\"scale\":14}");
        BaiduMapActivity map = follow(mWeb, BaiduMapActivity.class);
        assertEquals("天安门", ((TextView) map.findViewById(R.id.map_name_tv)).getText().toString());
        assertEquals("北京市东城区", ((TextView) map.findViewById(R.id.map_address_tv)).getText().toString());
    }

    /** The page learns the network type, and that there is none. */
    @Test
    public void networkType() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected wifi network makes the reported type "wifi".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        openApp();
        mBridge.nativeGetNetworkType();
        assertEquals("ih5kit.getNetworkTypeSuccess({\"networkType\":\"wifi\"});", lastJs());
        // With no active network, the page gets the no-network string instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        mBridge.nativeGetNetworkType();
        assertEquals("ih5kit.getNetworkTypeSuccess({\"networkType\":\"无网络\"});", lastJs());
    }
}
