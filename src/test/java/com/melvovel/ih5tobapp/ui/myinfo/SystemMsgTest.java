package com.melvovel.ih5tobapp.ui.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 17: system messages, on a screen too short for one page. */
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Scrolls to the end of the list as the user does; returns the footer's end marker. */
    private View scrollToEnd() {
        int last = mRv.getAdapter().getItemCount() - 1;
        mRv.scrollToPosition(last);
        frame();
        return mRv.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.foot_end);
    }

    /** Drags the list down by the finger, as a user pulls to refresh. */
    private void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 800; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
        // The spinner tells its listener when its animation ends; Robolectric draws no frames, so
        // the test draws them.
        Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            layout.draw(canvas);
            frame();
        }
    }

    @Test
    public void pagesOfTenEndFooterAndDetailPopup() {
        openMessages();
        assertFalse(scrollToEnd().isShown());
        waitFor(() -> mRv.getAdapter().getItemCount() == 13);
        assertTrue(scrollToEnd().isShown());

        mRv.scrollToPosition(0);
        frame();
        assertTrue(mRv.findViewHolderForAdapterPosition(1).itemView.performClick());
        PopupWindow pop = shadowOf(mApp).getLatestPopupWindow();
        View view = pop.getContentView();
        assertEquals("应用商店上新", ((TextView) view.findViewById(R.id.pop_sys_msg_title)).getText().toString());
        assertEquals("应用商店新增“任务协作”应用，欢迎体验。",
                ((TextView) view.findViewById(R.id.pop_sys_msg_content)).getText().toString());
        assertTrue(view.findViewById(R.id.pop_sys_msg_close_btn).performClick());
        assertFalse(pop.isShowing());
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() {
        openMessages();
        scrollToEnd();
        waitFor(() -> mRv.getAdapter().getItemCount() == 13);
        mRv.scrollToPosition(0);
        frame();
        SwipeRefreshLayout swipe = mMsgs.findViewById(R.id.swipeRefreshLayout);
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(11, mRv.getAdapter().getItemCount());
    }
}
