/*
 * Checks the first-launch guide: a three-page pager with one indicator dot per page, and a sign-in
 * area that is visible only on the last page. assertDot verifies that exactly the current page's
 * dot is enabled after each page change. The offline test shows that, without a network, the guide
 * only shows a toast and never sets up the pager.
 */
package com.melvovel.ih5tobapp.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.ui.signin.InputPhoneActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GuideTest extends AppTestBase {

    /**
     * Checks that there are exactly three dots and that only the dot at index current is enabled;
     * for example, current 2 expects false, false, true.
     */
    private void assertDot(GuideActivity guide, int current) {
        LinearLayout dots = (LinearLayout) guide.findViewById(R.id.indicator_ll);
        assertEquals(3, dots.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("dot " + i, i == current, dots.getChildAt(i).isEnabled());
        }
    }

    /** Three pages with one dot each; the sign-in button shows only on the last page and opens phone input. */
    @Test
    public void lastPageSignsIn() {
        GuideActivity guide = launch(GuideActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.sign_in_view_pager);
        View signIn = guide.findViewById(R.id.sign_in_container);
        assertEquals(3, pager.getAdapter().getCount());
        assertDot(guide, 0);
        assertEquals(View.GONE, signIn.getVisibility());

        // Jumping straight to the last page has to update both the dot and the sign-in area.
        pager.setCurrentItem(2);
        assertDot(guide, 2);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        // Going back to page 1 hides the area again, so it follows the current page and does not
        // stay shown once revealed.
        pager.setCurrentItem(1);
        assertDot(guide, 1);
        assertEquals(View.GONE, signIn.getVisibility());

        pager.setCurrentItem(2);
        // The button is clicked while the area is visible on the last page; it opens phone input.
        click(guide, R.id.sign_in_on_btn);
        assertEquals(InputPhoneActivity.class.getName(), started(guide).getComponent().getClassName());
    }

    /** Without a network the guide only tells the user so. */
    @Test
    public void offlineShowsToast() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity shadow reports no network at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        GuideActivity guide = launch(GuideActivity.class);
        assertEquals("网络不可用，请检查网络状况！", ShadowToast.getTextOfLatestToast());
        // A null adapter proves the pager was never filled when offline.
        assertNull(((ViewPager) guide.findViewById(R.id.sign_in_view_pager)).getAdapter());
        assertTrue(guide.findViewById(R.id.sign_in_container).getVisibility() == View.GONE);
    }
}
