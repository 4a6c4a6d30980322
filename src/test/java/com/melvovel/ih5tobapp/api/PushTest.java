/*
 * Drives MainActivity under Robolectric to check what each push broadcast changes. The push
 * handler sets a static flag in AliMessageUtils, and the tests expect the screen to act on those
 * flags only when it resumes, which each test forces by pausing and resuming the kept controller.
 * One test moves the computation clock to check the unread-count request that fires two seconds
 * after start.
 */
package com.melvovel.ih5tobapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.ui.main.MainActivity;
import com.melvovel.ih5tobapp.view.QBadge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import q.rorbin.badgeview.QBadgeView;

/** Push messages set flags that the main screen reads; the unread count on start. */
public class PushTest extends AppTestBase {

    /**
     * Kept so a test can pause and resume the same activity; launch() would only hand back the
     * activity.
     */
    private ActivityController<MainActivity> mMain;

    /** Main as launch() makes it, keeping the controller to leave and come back to it. */
    private MainActivity main(String phone) {
        signIn(phone);
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)).setup();
        RecyclerView grid = mMain.get().findViewById(R.id.main_rv);
        // A filled grid means the first app list has arrived from the server, so each test starts
        // from a loaded screen.
        waitFor(() -> grid.getChildCount() > 0);
        return mMain.get();
    }

    private void push(String title) {
        // The action and package address the app's own push receiver. The title selects the flag,
        // e.g. new_message sets sNewMessage, as the tests below expect.
        mApp.sendBroadcast(new Intent("com.alibaba.sdk.android.push.RECEIVE")
                .setPackage(mApp.getPackageName()).putExtra("title", title).putExtra("content", "text"));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // test reads the flags.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The red dot on the personal info button, or null. */
    private static String infoBadge(MainActivity main) {
        View info = main.findViewById(R.id.personal_info_iv);
        QBadgeView badge = (QBadgeView) QBadge.getInstance().getBadge(info);
        // A badge taken off the view has no parent and counts as absent. A plain dot has empty
        // text, which the tests compare with "".
        return badge == null || badge.getParent() == null ? null : badge.getBadgeText();
    }

    @Test
    public void newMessagePushShowsBadgeOnReturn() {
        MainActivity main = main(MEMBER);
        assertNull(infoBadge(main));
        push("new_message");
        assertTrue(AliMessageUtils.sNewMessage);
        assertFalse(AliMessageUtils.sWasKickOut || AliMessageUtils.sNewCaseBadge || AliMessageUtils.sNewInvite);
        // The flag is only read on resume, so the badge appears after the screen comes back.
        mMain.pause().resume();
        assertEquals("", infoBadge(main));
    }

    @Test
    public void unreadCountIsFetchedTwoSecondsAfterStart() {
        MainActivity main = main(MEMBER);
        // At 1900 ms the two-second timer hasn't fired, so after idling the flag is still clear.
        advance(1900);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AliMessageUtils.sNewMessage);
        // The last 100 ms reach 2000 ms and release the timer. The looper then has to run until
        // the server's reply sets the flag.
        advance(100);
        waitFor(() -> AliMessageUtils.sNewMessage);
        mMain.pause().resume();
        assertEquals("", infoBadge(main));
    }

    /** A new case reloads the apps quietly on return; a sign-in elsewhere reloads them with the spinner. */
    @Test
    public void newCaseAndKickOutPushesReloadTheAppsOnReturn() {
        MainActivity main = main(MEMBER);
        // blockingFirst waits for each reply, so the server already holds the added apps when the
        // push arrives.
        ApiManager.getInstance().getApi().addWappsByStoreV2("store-catalogue-1").blockingFirst();
        ApiManager.getInstance().getApi().addWappsByStoreV2("store-catalogue-1").blockingFirst();
        SwipeRefreshLayout pull = main.findViewById(R.id.swipRefreshLayout);
        push("new_case");
        mMain.pause().resume();
        // new_case reloads without showing the pull-to-refresh spinner.
        assertFalse(pull.isRefreshing());
        RecyclerView grid = main.findViewById(R.id.main_rv);
        // The larger child count shows that the quiet reload picked up the apps added above.
        waitFor(() -> grid.getChildCount() == 5);
        push("kick_out");
        assertTrue(AliMessageUtils.sWasKickOut);
        mMain.pause().resume();
        // kick_out reloads with the spinner, which must be showing straight after resume and end
        // once the reply arrives.
        assertTrue(pull.isRefreshing());
        waitFor(() -> !pull.isRefreshing());
    }

    /** An invitation that was put off is offered again on return after a new-invitation push. */
    @Test
    public void newInvitePushOffersTheInvitationOnReturn() {
        signIn(INVITED);
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)).setup();
        // The invited user gets an invitation dialog from the main screen without any push.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        Dialog first = ShadowDialog.getLatestDialog();
        // Cancelling puts the invitation off without answering it.
        first.cancel();
        push("new_invite");
        mMain.pause().resume();
        // A different dialog that is showing proves a fresh offer rather than the cancelled one.
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        // The expected title joins the inviter's name, as the server returns it, with the
        // invite_you string.
        assertEquals("示例科技" + mApp.getString(R.string.invite_you),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }
}
