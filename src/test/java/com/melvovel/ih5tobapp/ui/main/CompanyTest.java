/*
 * Exercises the company tab of the main screen for an owner: listing the company's apps, delete
 * mode and the ways it ends, and the guide shown to a user without apps of their own. Helpers
 * switch tabs, find the company fragment's view and enter delete mode with a long press. The
 * grid's child count tells the modes apart: three app items in delete mode, and the same three
 * plus an add footer in normal mode. Deletions are checked both on screen and against the fake
 * server's list.
 */
package com.melvovel.ih5tobapp.ui.main;

import static com.melvovel.ih5tobapp.ui.main.PersonalTest.dialog;
import static com.melvovel.ih5tobapp.ui.main.PersonalTest.names;
import static com.melvovel.ih5tobapp.ui.main.PersonalTest.visibleGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The company tab, its first-time guide and delete mode. */
public class CompanyTest extends AppTestBase {

    /**
     * The personal grid is waited for first so the main screen has finished its initial load
     * before the tab switch; the company grid then shows the owner's three company apps.
     */
    private MainActivity companyTab() {
        signIn(OWNER);
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> names(main).size() > 0);
        tab(main, R.id.company_rb);
        waitFor(() -> names(main).size() == 3);
        return main;
    }

    /** A radio button has no click listener, so performClick reports false; the check counts. */
    static void tab(MainActivity main, int id) {
        RadioButton tab = main.findViewById(id);
        tab.performClick();
        assertTrue(tab.isChecked());
    }

    /**
     * Returns null if no CompanyFragment has been added yet.
     */
    private static View company(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CompanyFragment) {
                return f.getView();
            }
        }
        return null;
    }

    private void enterDeleteMode(MainActivity main) {
        // A long press on the first app enters delete mode; the child count then drops from four
        // to three as the add footer is removed.
        assertTrue(visibleGrid(main).getChildAt(0).performLongClick());
        waitFor(() -> visibleGrid(main).getChildCount() == 3);
        assertEquals(View.VISIBLE, deleteButton(main, 0).getVisibility());
        assertEquals(View.VISIBLE, company(main).findViewById(R.id.finish_delete_tv).getVisibility());
    }

    private static View deleteButton(MainActivity main, int index) {
        return visibleGrid(main).getChildAt(index).findViewById(R.id.item_app_delete_btn);
    }

    /** Delete mode is left: no delete buttons, no finish button, the add footer is back. */
    private void assertNormalMode(MainActivity main) {
        // mIsDeleting is the activity's flag for delete mode, shared by the tab and the back key.
        assertFalse(main.mIsDeleting);
        waitFor(() -> visibleGrid(main).getChildCount() == 4);
        assertEquals(View.GONE, deleteButton(main, 0).getVisibility());
        assertEquals(View.GONE, company(main).findViewById(R.id.finish_delete_tv).getVisibility());
    }

    @Test
    public void deleteOneAppInDeleteMode() {
        MainActivity main = companyTab();
        assertEquals(mServer.companyApps(OWNER), names(main));
        enterDeleteMode(main);
        // In delete mode a tap on an app is consumed but must not open it.
        assertTrue(visibleGrid(main).getChildAt(1).performClick());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(deleteButton(main, 0).performClick());
        waitFor(() -> dialog() != null);
        assertTrue(dialog().getActionButton(DialogAction.POSITIVE).performClick());
        waitFor(() -> names(main).size() == 2);
        // Deleting the first of three apps leaves the other two in their order, on the server and
        // on screen.
        assertEquals(java.util.Arrays.asList("公告通知", "企业网盘"), mServer.companyApps(OWNER));
        assertEquals(mServer.companyApps(OWNER), names(main));
    }

    @Test
    public void deletingTheLastAppLeavesDeleteMode() {
        MainActivity main = companyTab();
        enterDeleteMode(main);
        // The first item is deleted each time, so the counts shown go 2, 1, 0.
        for (int left = 2; left >= 0; left--) {
            assertTrue(deleteButton(main, 0).performClick());
            waitFor(() -> dialog() != null);
            assertTrue(dialog().getActionButton(DialogAction.POSITIVE).performClick());
            // Copied to an effectively final local for the lambda.
            int shown = left;
            waitFor(() -> names(main).size() == shown);
        }
        // Removing the last app must end delete mode without a tap on the finish button.
        assertFalse(main.mIsDeleting);
        assertEquals(View.GONE, company(main).findViewById(R.id.finish_delete_tv).getVisibility());
    }

    @Test
    public void finishButtonBackKeyAndTabSwitchLeaveDeleteMode() {
        MainActivity main = companyTab();
        enterDeleteMode(main);
        assertTrue(company(main).findViewById(R.id.finish_delete_tv).performClick());
        assertNormalMode(main);

        enterDeleteMode(main);
        main.onBackPressed();
        // In delete mode the back key only leaves the mode: no exit hint toast and no finishing.
        assertFalse(main.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNormalMode(main);

        enterDeleteMode(main);
        // Switching to the personal tab and back must also reset the company tab to normal mode.
        tab(main, R.id.personal_rb);
        tab(main, R.id.company_rb);
        assertNormalMode(main);
    }

    /** Without apps of one's own the guide shows once; a tap in its circle opens the personal tab. */
    @Test
    public void guideTapInCircleSwitchesToPersonalTab() {
        signIn(INVITED);
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> dialog() != null);
        // The invited user refuses the invitation, which leaves no apps of their own and so
        // triggers the guide.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor(() -> main.findViewById(R.id.add_app_btn) != null);
        tab(main, R.id.company_rb);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The guide overlay is added as the last child of the decor view and is found by its
        // class's simple name.
        waitFor(() -> decor.getChildAt(decor.getChildCount() - 1).getClass().getSimpleName().equals("HightLightView"));
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        // Waiting for layout so that the touch coordinates below fall inside the overlay.
        waitFor(() -> overlay.getWidth() > 0);
        RadioButton personal = main.findViewById(R.id.personal_rb);
        int[] at = new int[2];
        personal.getLocationInWindow(at);
        // The centre of the personal tab button in window coordinates; the decor view starts at
        // the window's origin, so the overlay receives the same coordinates.
        float x = at[0] + personal.getWidth() / 2f;
        float y = at[1] + personal.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent; the overlay must react to it without an up.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The overlay removes itself from the decor view after the tap.
        assertNull(overlay.getParent());
        assertTrue(personal.isChecked());
        waitFor(() -> !company(main).isShown());
    }
}
