/*
 * Drives the password-reset screens against the test server mServer. The first test runs the full
 * path: the password screen's retry control, a reset code resent after the countdown, a new
 * password, and the hand-back to sign-in. The second test shows the refusals on the reset screen
 * itself. Each test builds an Intent carrying the phone, launches the screen, then types and
 * clicks by view id. It then checks the toast, the next started screen and which password mServer
 * now accepts.
 */
package com.melvovel.ih5tobapp.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ResetPwdTest extends AppTestBase {

    /** Password screen -> reset code (resent after the countdown) -> new password -> sign in. */
    @Test
    public void resetsPassword() {
        // The password screen takes its phone from the "phone" extra, so the intent must carry it
        // before launch.
        Intent intent = new Intent(mApp, InputPwdActivity.class);
        intent.putExtra("phone", MEMBER);
        InputPwdActivity pwd = launch(InputPwdActivity.class, intent);
        click(pwd, R.id.signin_retry_tv);
        VeriCodeActivity code = follow(pwd, VeriCodeActivity.class);
        // Moving the clock 60000 ms lets the countdown run out, so the retry click below can send
        // a second code; the code is read from mServer only after that, so it is the newest one.
        advance(60000);
        click(code, R.id.signin_retry_tv);
        // The countdown text becomes visible again only once the resend has gone through, so
        // waiting for it keeps the code read next from being an older one.
        waitFor(() -> code.findViewById(R.id.signin_time_tv).getVisibility() == View.VISIBLE);
        type(code, R.id.signin_input_et, mServer.lastSmsCode(MEMBER));
        click(code, R.id.signin_next_btn);

        ResetPwdActivity reset = follow(code, ResetPwdActivity.class);
        type(reset, R.id.signin_input_et, "newpass1");
        click(reset, R.id.signin_next_btn);
        // Success hands control back to the password screen with the same phone, so the user can
        // sign in with the new password.
        Intent back = started(reset);
        assertEquals(InputPwdActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(MEMBER, back.getStringExtra("phone"));
        assertEquals(mApp.getString(R.string.signin_toast_pwd_reset_success), ShadowToast.getTextOfLatestToast());
        // Both checks are needed: the new password must log in and the old one must stop working,
        // so the server replaced it rather than adding a second one.
        assertNotNull(mServer.loginIdFor(MEMBER, "newpass1"));
        assertNull(mServer.loginIdFor(MEMBER, PASSWORD));
    }

    /**
     * An empty or too short new password is refused on the phone; a key the server does not know
     * shows the server's message. The server keeps the old password.
     */
    @Test
    public void refusesBadPasswordAndUnknownKey() {
        Intent intent = new Intent(mApp, ResetPwdActivity.class);
        intent.putExtra("phone", MEMBER);
        // The reset screen reads both the phone and the key; "any" gets past the local checks and
        // is refused only by the server.
        intent.putExtra("key", "any");
        ResetPwdActivity reset = launch(ResetPwdActivity.class, intent);
        // The first click is made with the field still empty.
        click(reset, R.id.signin_next_btn);
        assertEquals(mApp.getString(R.string.signin_pwd_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        // "12345" has five characters and is refused on the phone as too short, while "newpass1"
        // passes to the server.
        type(reset, R.id.signin_input_et, "12345");
        click(reset, R.id.signin_next_btn);
        assertEquals(mApp.getString(R.string.signin_toast_pwd_length), ShadowToast.getTextOfLatestToast());
        type(reset, R.id.signin_input_et, "newpass1");
        click(reset, R.id.signin_next_btn);
        // A progress dialog shows while the request is out; the test waits for it to close before
        // it reads the server's toast.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        assertEquals("验证已失效，请重新获取验证码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reset).getNextStartedActivity());
        // The refused reset left the old password working.
        assertNotNull(mServer.loginIdFor(MEMBER, PASSWORD));
    }
}
