/*
 * Checks that TestActivity is declared exported, so it can be started from outside the app, and
 * that its two rows start the web view screen and the live preparation screen.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.module.live.LivePrepareActivity;
import com.melvovel.ih5tobapp.ui.web.WebViewActivity;

import org.junit.Test;

/** The test screen, opened from the device's shell, and its entries. */
public class TestScreenTest extends AppTestBase {

    @Test
    public void entriesOpenWebViewAndLivePreparation() throws Exception {
        assertTrue(mApp.getPackageManager().getActivityInfo(new ComponentName(mApp, TestActivity.class), 0).exported);
        TestActivity test = launch(TestActivity.class);
        click(test, R.id.test_ii);
        assertEquals(WebViewActivity.class.getName(), started(test).getComponent().getClassName());
        click(test, R.id.live_camera_ii);
        follow(test, LivePrepareActivity.class);
    }
}
