/*
 * Opens the guide, taps the terms link on its last page, checks the popup that loads the agreement
 * from the server, then closes it.
 */
package com.melvovel.ih5tobapp.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.ui.splash.GuideActivity;

import org.junit.Test;

public class ServiceAgreementPopTest extends AppTestBase {

    /** The terms link on the guide's last page shows the server's agreement; "X" closes it. */
    @Test
    public void guideShowsServerTerms() {
        GuideActivity guide = launch(GuideActivity.class);
        ((ViewPager) guide.findViewById(R.id.sign_in_view_pager)).setCurrentItem(2);
        click(guide, R.id.terms_tv);

        PopupWindow pop = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        View content = pop.getContentView();
        // The content container stays hidden until the agreement arrives, so the test waits rather
        // than reading the text at once.
        waitFor(() -> content.findViewById(R.id.pop_content_container).getVisibility() == View.VISIBLE);
        String text = ((TextView) content.findViewById(R.id.terms_content_tv)).getText().toString();
        // The "<p>" check shows the server's markup became text and was not shown as tags.
        assertTrue(text, text.contains("iH5 服务协议") && text.contains("一、账号") && !text.contains("<p>"));

        assertTrue(content.findViewById(R.id.terms_content_close_btn).performClick());
        assertFalse(pop.isShowing());
    }
}
