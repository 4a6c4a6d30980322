/*
 * Robolectric tests of the system message list, on a 320dp square screen so ten messages do not
 * fit and later pages are asked for only by scrolling. openMessages goes from MyInfo to the list
 * and waits for the first page, and it sets both fields, so it must run before the other helpers.
 * scrollToEnd and pull act on the RecyclerView and SwipeRefreshLayout as a finger would. frame
 * runs the main looper for 100 ms so posted layout and scroll work happens.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.view.SysMsgFootView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** System messages, on a screen too short for one page. */
@Config(qualifiers = "w320dp-h320dp")
public class SystemMsgTest extends AppTestBase {

    private SystemMsgActivity mMsgs;
    private RecyclerView mRv;

    private void openMessages() {
        signIn(MEMBER);
        MyInfoActivity info = launch(MyInfoActivity.class);
        click(info, R.id.system_message_ii);
        mMsgs = follow(info, SystemMsgActivity.class);
        mRv = mMsgs.findViewById(R.id.rv);
        waitFor(() -> mRv.getAdapter().getItemCount() == 11); // a page of 10 and the footer
    }

    private static void frame() {
        // Advances the main looper by 100 ms so layout and scroll callbacks posted by the last
        // action run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Swipes to the end of the list as the user does; returns the footer's end marker. */
    private View scrollToEnd() {
        View[] end = new View[1];
        waitFor(() -> {
            // Scrolls far past any content and repeats on each poll, so a page that arrives
            // meanwhile is scrolled past as well.
            mRv.scrollBy(0, 10000);
            frame();
            // Only attached children are scanned, so the footer counts only once it is bound on
            // screen.
            for (int i = 0; i < mRv.getChildCount(); i++) {
                if (mRv.getChildAt(i) instanceof SysMsgFootView) {
                    end[0] = mRv.getChildAt(i).findViewById(R.id.foot_end);
                }
            }
            return end[0] != null;
        });
        return end[0];
    }

    /** Drags the list down by the finger, as a user pulls to refresh. */
    private void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Starts 20 px from the top and moves in 40 px steps down to 800 px, well past the pull
        // needed to start a refresh; every event shares one down time.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 800; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
        assertTrue(layout.isRefreshing());
        refresh(layout);
    }

    @Test
    public void pagesOfTenEndFooterAndDetailPopup() {
        openMessages();
        waitFor(() -> scrollToEnd().isShown()); // each later page is asked for by a scroll
        assertEquals(22, mRv.getAdapter().getItemCount());

        mRv.scrollToPosition(0);
        frame();
        // The frame after scrolling is needed or position 1 has no attached view holder and this
        // returns null.
        assertTrue(mRv.findViewHolderForAdapterPosition(1).itemView.performClick());
        PopupWindow pop = shadowOf(mApp).getLatestPopupWindow();
        View view = pop.getContentView();
        assertEquals("应用商店上新", ((TextView) view.findViewById(R.id.pop_sys_msg_title)).getText().toString());
        assertEquals("应用商店新增“任务协作”应用，欢迎体验。",
                ((TextView) view.findViewById(R.id.pop_sys_msg_content)).getText().toString());
        assertTrue(view.findViewById(R.id.pop_sys_msg_close_btn).performClick());
        assertFalse(pop.isShowing());
    }

    /** Offline the spinner stops; after two first pages the next page is still loaded once. */
    @Test
    public void pullToRefreshReloadsTheFirstPage() {
        openMessages();
        SwipeRefreshLayout swipe = mMsgs.findViewById(R.id.swipeRefreshLayout);
        // Offline the pull fails, yet the spinner must still stop.
        network(false);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        network(true);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing()); // the reply stops the spinner
        // A refresh replaces the list with the first page, 11 items again, rather than appending.
        assertEquals(11, mRv.getAdapter().getItemCount());
        waitFor(() -> scrollToEnd().isShown());
        assertEquals(22, mRv.getAdapter().getItemCount());
    }
}
