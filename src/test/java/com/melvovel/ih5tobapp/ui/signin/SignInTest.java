/*
 * Covers sign-in by phone and password against mServer. Most tests go from phone input to the
 * password screen through toPassword, enter a password and check what follows. Depending on the
 * case, that is the Main screen with stored credentials and a reported device id, a local toast
 * for an empty phone, the server's message for an unknown phone, or a dialog for a wrong password
 * whose button starts a reset. Toasts, dialogs and started screens are read through Robolectric
 * shadows.
 */
package com.melvovel.ih5tobapp.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.ui.main.MainActivity;
import com.melvovel.ih5tobapp.util.git.SPUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

    /** Phone input -> the server knows the phone -> password screen for it. */
    private InputPwdActivity toPassword(String phone) {
        // The phone screen asks the server whether the phone is known; only then does it open the
        // password screen.
        InputPhoneActivity input = launch(InputPhoneActivity.class);
        type(input, R.id.signin_input_et, phone);
        click(input, R.id.signin_next_btn);
        InputPwdActivity pwd = follow(input, InputPwdActivity.class);
        // The password screen must receive the same phone in its "phone" extra, because it and the
        // reset flow read the phone from there.
        assertEquals(phone, pwd.getIntent().getStringExtra("phone"));
        return pwd;
    }

    /** A known phone and its password sign in, are stored, send the device id, open Main. */
    @Test
    public void signsInWithPassword() {
        InputPwdActivity pwd = toPassword(MEMBER);
        type(pwd, R.id.signin_input_et, PASSWORD);
        click(pwd, R.id.signin_next_btn);

        // After a correct password, the next started screen is Main.
        assertEquals(MainActivity.class.getName(), started(pwd).getComponent().getClassName());
        assertEquals(MEMBER, SPUtils.getString("sign_phone"));
        assertEquals(PASSWORD, SPUtils.getString("sign_pwd"));
        // login_id comes from the server's answer; an empty value would mean nothing was stored.
        assertFalse(SPUtils.getString("login_id").isEmpty());
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        assertNotNull(deviceId);
        // The device id is reported to the server after the screen change, so the test polls
        // instead of asserting at once.
        waitFor(() -> deviceId.equals(mServer.deviceIdOf(MEMBER)));
    }

    /**
     * An empty phone is refused on the phone itself: a toast and no next screen.
     */
    @Test
    public void emptyPhoneShowsToast() {
        InputPhoneActivity input = launch(InputPhoneActivity.class);
        click(input, R.id.signin_next_btn);
        assertEquals(mApp.getString(R.string.signin_input_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(input).getNextStartedActivity());
    }

    /** Any other refusal shows the server's message. */
    @Test
    public void otherRefusalShowsServerMessage() {
        // The password screen is launched directly with a phone that mServer does not have, which
        // skips the phone-input step.
        InputPwdActivity pwd = launch(InputPwdActivity.class,
                new Intent(mApp, InputPwdActivity.class).putExtra("phone", "13900000009"));
        type(pwd, R.id.signin_input_et, PASSWORD);
        click(pwd, R.id.signin_next_btn);
        // The server's message arrives asynchronously, so the toast is polled for.
        waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pwd).getNextStartedActivity());
    }

    /** A wrong password shows the 4001 dialog and stores nothing; its reset button sends a reset code. */
    @Test
    public void wrongPasswordShowsDialog() {
        InputPwdActivity pwd = toPassword(MEMBER);
        type(pwd, R.id.signin_input_et, "wrong-pass");
        click(pwd, R.id.signin_next_btn);

        // A one-element array lets the lambda below store the dialog it found, since a lambda can
        // only capture effectively final locals.
        MaterialDialog[] dialog = new MaterialDialog[1];
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && (dialog[0] = (MaterialDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(mApp.getString(R.string.signin_pwd_error_hint), dialog[0].getContentView().getText().toString());
        // Nothing is stored on a refused password: login_id stays the empty string.
        assertEquals("", SPUtils.getString("login_id"));
        assertNull(shadowOf(pwd).getNextStartedActivity());

        // performClick returns true only when a click listener is set, so this also proves that
        // the positive button does something.
        assertTrue(dialog[0].getActionButton(DialogAction.POSITIVE).performClick());
        Intent code = started(pwd);
        assertEquals(VeriCodeActivity.class.getName(), code.getComponent().getClassName());
        // The default true makes a missing "flag" extra fail the check; the reset path must pass
        // false explicitly.
        assertFalse(code.getBooleanExtra("flag", true));
        // Pressing the button alone made the server send a code, so no code step is typed here.
        assertNotNull(mServer.lastSmsCode(MEMBER));
    }
}
