package com.melvovel.ih5tobapp.ui.myinfo;

import static org.junit.Assert.assertEquals;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.module.live.LivePrepareActivity;
import com.melvovel.ih5tobapp.ui.web.WebViewActivity;

import org.junit.Test;

/** Job 37: the test screen's entries. */
public class TestScreenTest extends AppTestBase {

    @Test
    public void entriesOpenWebViewAndLivePreparation() {
        TestActivity test = launch(TestActivity.class);
        click(test, R.id.test_ii);
        assertEquals(WebViewActivity.class.getName(), started(test).getComponent().getClassName());
        click(test, R.id.live_camera_ii);
        follow(test, LivePrepareActivity.class);
    }
}
