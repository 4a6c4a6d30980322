/*
 * Robolectric tests of the app store screen and its image viewer, reached from main's company and
 * personal tabs or launched directly. Both store helpers return only once three catalogue entries
 * are listed. addAll drives the add with the test clock, one second per poll, until the store
 * finishes. The store's result code, 1001 from the company tab and 1000 from the personal one, is
 * fed back to main, whose grid is then compared with the server's lists. Other tests cover a
 * changed store key, going offline and the viewer's paging.
 */
package com.melvovel.ih5tobapp.ui.platform;

import static com.melvovel.ih5tobapp.ui.main.PersonalTest.names;
import static com.melvovel.ih5tobapp.ui.main.PersonalTest.visibleGrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.ui.main.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding apps from the store, and the image viewer. */
public class StoreTest extends AppTestBase {

    /** Opens the store that main asked for and waits for its list. */
    private AppDetailsActivity store(ShadowActivity.IntentForResult request) {
        // Fails here if main asked for a screen other than the store.
        assertEquals(AppDetailsActivity.class.getName(), request.intent.getComponent().getClassName());
        return store(request.intent);
    }

    private AppDetailsActivity store(Intent intent) {
        AppDetailsActivity store = launch(AppDetailsActivity.class, intent);
        RecyclerView list = store.findViewById(R.id.add_details_rv);
        // Needs at least one attached row too, since tests read views from the first row.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 0);
        return store;
    }

    /** Adds the store's apps: "adding" is polled again 5 s later until "completed". */
    private void addAll(AppDetailsActivity store) {
        click(store, R.id.app_add_btn);
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The progress dialog must be the latest dialog right after the click, showing the adding
        // message.
        assertEquals(store.getString(R.string.adding_and_wait), progress.getContentView().getText().toString());
        // Moves the clock a second per poll so delayed status checks fire; polling ends when the
        // store finishes.
        waitFor(() -> {
            advance(1000);
            return store.isFinishing();
        });
        // At least 5000 ms passed, so the add completed only after a later status check, not on
        // the first reply.
        assertTrue(mClock.now(java.util.concurrent.TimeUnit.MILLISECONDS) >= 5000);
        assertFalse(progress.isShowing());
        assertEquals("添加应用成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addFromCompanyTabReloadsIt() {
        signIn(OWNER);
        MainActivity main = launch(MainActivity.class);
        // One app on the personal tab first, then three on the company tab after switching.
        waitFor(() -> names(main).size() == 1);
        ((RadioButton) main.findViewById(R.id.company_rb)).performClick();
        waitFor(() -> names(main).size() == 3);
        // The fourth grid child is the add footer: it has no app name view, and clicking it asks
        // for the store.
        View footer = visibleGrid(main).getChildAt(3);
        assertEquals(null, footer.findViewById(R.id.item_app_name_tv));
        assertTrue(footer.performClick());
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The store learns its source through source_fragment; the company tab sends 1012.
        assertEquals(1012, request.intent.getIntExtra("source_fragment", 0));
        AppDetailsActivity store = store(request);
        RecyclerView images = ((RecyclerView) store.findViewById(R.id.add_details_rv)).getChildAt(0)
                .findViewById(R.id.app_detail_imgs_rv);
        assertEquals(2, images.getChildCount());
        addAll(store);
        assertEquals(1001, shadowOf(store).getResultCode());
        // The server's company list grew from 3 to 6 before main is told.
        assertEquals(6, mServer.companyApps(OWNER).size());

        // Feeding 1001 back makes main reload the company tab, which must then match the server
        // list in order.
        shadowOf(main).receiveResult(request.intent, 1001, null);
        waitFor(() -> names(main).size() == 6);
        assertEquals(mServer.companyApps(OWNER), names(main));
    }

    /** From the add-app view of the personal tab: result 1000 checks the identity again. */
    @Test
    public void addFromEmptyPersonalTabShowsTheApps() {
        signIn(INVITED);
        MainActivity main = launch(MainActivity.class);
        // Dismisses the dialog main shows for this user with its negative button; the empty tab's
        // add button appears after that.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor(() -> main.findViewById(R.id.add_app_btn) != null);
        click(main, R.id.add_app_btn);
        ShadowActivity.IntentForResult request;
        // Main may start other screens for result first, so requests are skipped until the
        // store's.
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (!AppDetailsActivity.class.getName().equals(request.intent.getComponent().getClassName()));
        AppDetailsActivity store = store(request);
        addAll(store);
        assertEquals(1000, shadowOf(store).getResultCode());

        shadowOf(main).receiveResult(request.intent, 1000, null);
        waitFor(() -> names(main).size() == 3);
        assertEquals(mServer.userApps(INVITED), names(main));
        // Once apps are shown, the add button view is gone from the tab.
        assertEquals(null, main.findViewById(R.id.add_app_btn));
    }

    /** The store changed after its list was shown: the server's message, and the screen stays. */
    @Test
    public void outdatedStoreShowsTheServerMessage() {
        signIn(MEMBER);
        AppDetailsActivity store = store(new Intent(mApp, AppDetailsActivity.class));
        // The list before the failed add, compared again at the end.
        List<String> apps = mServer.userApps(MEMBER);
        // Changes the server's store key after the list was shown, so the add no longer matches
        // the store.
        mServer.setStoreKey("store-catalogue-2");
        click(store, R.id.app_add_btn);
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("应用商店已更新，请刷新后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(store.isFinishing());
        assertEquals(apps, mServer.userApps(MEMBER));
    }

    /** Offline: the spinner stops and add does nothing; a failed add closes its progress. */
    @Test
    public void offlineStoreStopsItsSpinnerAndProgress() {
        signIn(MEMBER);
        network(false);
        AppDetailsActivity store = launch(AppDetailsActivity.class);
        SwipeRefreshLayout swipe = store.findViewById(R.id.swipeRefreshLayout);
        // Offline the load fails but the spinner must stop; with no list, add opens no dialog.
        waitFor(() -> !swipe.isRefreshing());
        click(store, R.id.app_add_btn);
        assertNull(ShadowDialog.getLatestDialog());

        network(true);
        refresh(swipe);
        RecyclerView list = store.findViewById(R.id.add_details_rv);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Offline again after the list loaded: the progress opens, and the failed add must close
        // it without finishing the store.
        network(false);
        click(store, R.id.app_add_btn);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        assertFalse(store.isFinishing());
    }

    @Test
    public void imageViewerPagesAndClosesOnTap() {
        signIn(MEMBER);
        AppDetailsActivity store = store(new Intent(mApp, AppDetailsActivity.class));
        RecyclerView images = ((RecyclerView) store.findViewById(R.id.add_details_rv)).getChildAt(0).findViewById(R.id.app_detail_imgs_rv);
        // Clicking the second image opens the viewer at index 1 of the two image URLs.
        assertTrue(images.getChildAt(1).performClick());
        Intent viewerIntent = started(store);
        assertEquals(Arrays.asList("10", "11"), viewerIntent.getStringArrayListExtra("img_urls"));

        ImageDetailActivity viewer = launch(ImageDetailActivity.class, viewerIntent);
        TextView indicator = viewer.findViewById(R.id.img_detail_indicator_tv);
        ViewPager pager = viewer.findViewById(R.id.img_detail_vp);
        // The indicator is one-based, current over count: index 1 of 2 shows 2/2.
        assertEquals("2/2", indicator.getText().toString());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals("1/2", indicator.getText().toString());
        View page = pager.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A single tap at the page centre; it counts as a tap only after the double-tap timeout
        // passes with no second tap, and then the viewer closes.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        advance(ViewConfiguration.getDoubleTapTimeout());
        assertTrue(viewer.isFinishing());
        // With no img_urls extra the viewer still opens, with an empty pager.
        ViewPager none = launch(ImageDetailActivity.class).findViewById(R.id.img_detail_vp);
        assertEquals(0, none.getAdapter().getCount());
    }
}
