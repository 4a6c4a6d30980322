/*
 * Exercises the main screen's personal tab for members, owners and invited users: the app grid,
 * pull to refresh, invitations, unread badges, the master entry and the double back press to exit.
 * Shared helpers read the names in the visible tab's grid, find that grid, and return the latest
 * dialog if it is a showing MaterialDialog; the company tab tests reuse them. Expected lists come
 * from the fake server, so they follow its data rather than fixed values.
 */
package com.melvovel.ih5tobapp.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.ui.myinfo.MyInfoWebActivity;
import com.melvovel.ih5tobapp.ui.platform.AppDetailsActivity;
import com.melvovel.ih5tobapp.ui.web.WebViewActivity;
import com.melvovel.ih5tobapp.view.QBadge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import q.rorbin.badgeview.QBadgeView;

/** The personal tab, invitations, opening a web app, and back twice to exit. */
public class PersonalTest extends AppTestBase {

    /**
     * Signs in and waits until the grid has at least one app, so tests start from a loaded tab.
     */
    private MainActivity main(String phone) {
        signIn(phone);
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> names(main).size() > 0);
        return main;
    }

    /** Names shown in the grid of the visible tab, in order. */
    public static List<String> names(MainActivity main) {
        // Only the grid's current child views are read, so items scrolled out of view are not
        // listed; children without a name view, such as the add footer, are skipped, and a missing
        // grid gives an empty list.
        List<String> names = new ArrayList<>();
        RecyclerView rv = visibleGrid(main);
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.item_app_name_tv);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the main_rv of the first visible fragment, or null when no fragment is visible.
     */
    public static RecyclerView visibleGrid(MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f.getView().findViewById(R.id.main_rv);
            }
        }
        return null;
    }

    /**
     * Null unless the newest dialog is a MaterialDialog and still showing, which makes it usable
     * in waitFor conditions.
     */
    static MaterialDialog dialog() {
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (MaterialDialog) ShadowDialog.getLatestDialog() : null;
    }

    /**
     * The invitation title is the inviting company's name followed by the invite_you text.
     */
    private void answerInvite(MainActivity main, DialogAction action) {
        waitFor(() -> dialog() != null);
        assertEquals("示例科技" + main.getString(R.string.invite_you), dialog().getTitleView().getText().toString());
        assertTrue(dialog().getActionButton(action).performClick());
    }

    @Test
    public void memberSeesOwnAppsAndNoCompanyTab() {
        MainActivity main = main(MEMBER);
        assertEquals(mServer.userApps(MEMBER), names(main));
        // A plain member gets no tab bar, so the company tab cannot be reached.
        assertEquals(View.GONE, main.findViewById(R.id.tab_rg).getVisibility());
    }

    @Test
    public void ownerSeesMasterEntryFirstAndCompanyTab() {
        MainActivity main = main(OWNER);
        // An owner's personal tab starts with the master console entry, and here it is the only
        // item.
        assertEquals(Arrays.asList("企业总控台"), names(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_rg).getVisibility());
    }

    @Test
    public void pullToRefreshShowsAppsAddedMeanwhile() {
        MainActivity main = main(MEMBER);
        // Apps are added on the server directly through the API, behind the screen's back, so only
        // a refresh can show them.
        ApiManager.getInstance().getApi().addWappsByStoreV2("store-catalogue-1").blockingFirst();
        ApiManager.getInstance().getApi().addWappsByStoreV2("store-catalogue-1").blockingFirst();
        SwipeRefreshLayout pull = main.findViewById(R.id.swipRefreshLayout);
        refresh(pull);
        // The spinner must still be on right after the refresh starts and be off once the list is
        // loaded.
        assertTrue(pull.isRefreshing());
        waitFor(() -> names(main).size() == 5);
        assertEquals(mServer.userApps(MEMBER), names(main));
        assertFalse(pull.isRefreshing());
    }

    /** The identity check failed on a refresh too: the next refresh checks it again. */
    @Test
    public void refreshAfterFailedIdentityChecksChecksAgain() {
        signIn(OWNER);
        // With the network off, the identity check at start fails and its dialog closes.
        network(false);
        MainActivity main = launch(MainActivity.class);
        Dialog atStart = ShadowDialog.getLatestDialog();
        waitFor(() -> !atStart.isShowing());
        SwipeRefreshLayout pull = main.findViewById(R.id.swipRefreshLayout);
        refresh(pull);
        Dialog onRefresh = ShadowDialog.getLatestDialog();
        // A new dialog on refresh shows the identity check is run again rather than skipped after
        // the earlier failure.
        assertNotSame(atStart, onRefresh);
        waitFor(() -> !onRefresh.isShowing());
        network(true);
        refresh(pull);
        // With the network back, the refresh must produce the owner's view: the master entry and
        // the tab bar.
        waitFor(() -> names(main).equals(Arrays.asList("企业总控台")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_rg).getVisibility());
    }

    @Test
    public void acceptedInvitationJoinsTheCompany() {
        signIn(INVITED);
        MainActivity main = launch(MainActivity.class);
        answerInvite(main, DialogAction.POSITIVE);
        waitFor(() -> main.findViewById(R.id.add_app_btn) != null);
        assertEquals("示例科技", mServer.companyOf(INVITED));
        // Joining makes the user a member of the company, not its owner, so the tab bar stays
        // hidden.
        assertEquals(View.GONE, main.findViewById(R.id.tab_rg).getVisibility());
    }

    /** Refused: no company; no apps gives the add-app view, the help page and the store. */
    @Test
    public void refusedInvitationLeavesAddAppViewAndHelp() {
        signIn(INVITED);
        MainActivity main = launch(MainActivity.class);
        answerInvite(main, DialogAction.NEGATIVE);
        // Refusing the invitation opens the help centre page.
        Intent help = started(main);
        assertEquals(MyInfoWebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("help_center", help.getStringExtra("url_type"));
        assertNull(mServer.companyOf(INVITED));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_rg).getVisibility());
        // With no apps the grid's pull-to-refresh container is hidden in favour of the add-app
        // view, while the tab bar is shown.
        assertEquals(View.GONE, main.findViewById(R.id.swipRefreshLayout).getVisibility());
        click(main, R.id.add_app_btn);
        Intent store = started(main);
        assertEquals(AppDetailsActivity.class.getName(), store.getComponent().getClassName());
        // The store is opened with source_fragment 1011, which the assertion requires.
        assertEquals(1011, store.getIntExtra("source_fragment", 0));
    }

    @Test
    public void openingAnAppLowersItsUnreadCount() {
        MainActivity main = main(MEMBER);
        View first = visibleGrid(main).getChildAt(0);
        // The first app starts with three unread messages; opening it lowers the badge to 2 both
        // on screen and on the server.
        assertEquals("3", badge(first));
        assertTrue(first.performClick());
        Intent web = started(main);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(mServer.url() + "home/wapp/w201", web.getStringExtra("url"));
        waitFor(() -> "2".equals(badge(visibleGrid(main).getChildAt(0))));
        assertEquals(2, mServer.pushMsgNum(MEMBER, "w201"));
    }

    /**
     * Badges are looked up by icon view in the QBadge singleton; an icon without a badge gives
     * null.
     */
    private static String badge(View item) {
        QBadgeView badge = (QBadgeView) QBadge.getInstance().getBadge(item.findViewById(R.id.item_app_icon_iv));
        return badge == null ? null : badge.getBadgeText();
    }

    @Test
    public void masterEntryWithTreeOpensIt() {
        MainActivity main = main(OWNER);
        assertTrue(visibleGrid(main).getChildAt(0).performClick());
        // The owner's master entry has a tree, so it opens the m1 web app.
        assertEquals(mServer.url() + "home/wapp/m1", started(main).getStringExtra("url"));
    }

    @Test
    public void masterEntryWithoutTreeSendsToPcStore() {
        // This user's master entry has no tree: a dialog points to the store on PC and no activity
        // starts.
        MainActivity main = main("13800000004");
        assertTrue(visibleGrid(main).getChildAt(0).performClick());
        waitFor(() -> dialog() != null);
        assertEquals(main.getString(R.string.dialog_content_to_pc_app_store),
                dialog().getContentView().getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A second back press exits only within 2 s of the first. */
    @Test
    public void backTwiceExits() throws InterruptedException {
        MainActivity main = main(MEMBER);
        main.onBackPressed();
        assertEquals("再按一次退出小产品", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the app reads the wall clock
        main.onBackPressed();
        // After more than 2 s the second press only repeats the hint, so a third press right after
        // it is needed to exit.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
