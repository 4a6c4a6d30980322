/*
 * Robolectric tests of phone sign-up. They follow the full path from an unknown number to the main
 * screen and check the code screen's handling of an empty or rejected code. codeScreen opens the
 * code screen directly with the extras the phone screen passes. The flow test reads the SMS code
 * and login id from the test server and drives the 60 second resend countdown with the test clock.
 * It then waits for the push device id to reach the server.
 */
package com.melvovel.ih5tobapp.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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

public class RegisterTest extends AppTestBase {

    private static final String NEW_PHONE = "13900000009";

    /** The code screen for a sign-up of NEW_PHONE, opened as the phone screen opens it. */
    private VeriCodeActivity codeScreen() {
        Intent intent = new Intent(mApp, VeriCodeActivity.class);
        intent.putExtra("phone", NEW_PHONE);
        intent.putExtra("flag", true);
        return launch(VeriCodeActivity.class, intent);
    }

    private int visibility(VeriCodeActivity code, int id) {
        return code.findViewById(id).getVisibility();
    }

    /** Unknown phone -> confirm -> SMS code (countdown, retry) -> key -> password -> account -> Main. */
    @Test
    public void registersNewPhone() {
        InputPhoneActivity input = launch(InputPhoneActivity.class);
        type(input, R.id.signin_input_et, NEW_PHONE);
        click(input, R.id.signin_next_btn);
        MaterialDialog[] dialog = new MaterialDialog[1];
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && (dialog[0] = (MaterialDialog) ShadowDialog.getLatestDialog()).isShowing());
        // The confirm dialog's text ends with the number typed.
        assertTrue(dialog[0].getContentView().getText().toString().endsWith(NEW_PHONE));
        assertTrue(dialog[0].getActionButton(DialogAction.POSITIVE).performClick());

        VeriCodeActivity code = follow(input, VeriCodeActivity.class);
        assertNotNull(mServer.lastSmsCode(NEW_PHONE));
        // Runs what is already due so the countdown shows its first value.
        advance(0);
        TextView time = (TextView) code.findViewById(R.id.signin_time_tv);
        assertEquals("离下一次发送验证码还剩60秒", time.getText().toString());
        assertEquals(View.GONE, visibility(code, R.id.signin_retry_tv));
        // After 59 s one second remains; one more second hides the timer and shows retry.
        advance(59000);
        assertEquals("离下一次发送验证码还剩1秒", time.getText().toString());
        advance(1000);
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(View.VISIBLE, visibility(code, R.id.signin_retry_tv));

        // Retry restarts the countdown and asks for a new code; the last code on the server is the
        // one typed below.
        click(code, R.id.signin_retry_tv);
        waitFor(() -> time.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, visibility(code, R.id.signin_retry_tv));

        type(code, R.id.signin_input_et, mServer.lastSmsCode(NEW_PHONE));
        click(code, R.id.signin_next_btn);
        SetPwdActivity setPwd = follow(code, SetPwdActivity.class);
        // The code step must hand a non-empty key to the password screen.
        assertFalse(setPwd.getIntent().getStringExtra("key").isEmpty());
        type(setPwd, R.id.signin_input_et, "abc123");
        click(setPwd, R.id.signin_next_btn);

        assertEquals(MainActivity.class.getName(), started(setPwd).getComponent().getClassName());
        assertEquals(NEW_PHONE, SPUtils.getString("sign_phone"));
        assertFalse(SPUtils.getString("login_id").isEmpty());
        assertNotNull(mServer.loginIdFor(NEW_PHONE, "abc123"));
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        // The device id reaches the server asynchronously, so it is waited for.
        waitFor(() -> deviceId.equals(mServer.deviceIdOf(NEW_PHONE)));
    }

    @Test
    public void emptyCodeShowsToast() {
        VeriCodeActivity code = codeScreen();
        click(code, R.id.signin_next_btn);
        assertEquals(mApp.getString(R.string.signin_verify_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        // An empty code starts no screen.
        assertNull(shadowOf(code).getNextStartedActivity());
    }

    /** A code the server rejects shows the error hint; typing again hides it. */
    @Test
    public void wrongCodeShowsErrorHint() {
        VeriCodeActivity code = codeScreen();
        type(code, R.id.signin_input_et, "000000");
        click(code, R.id.signin_next_btn);
        waitFor(() -> visibility(code, R.id.signin_error_hint_tv) == View.VISIBLE);
        assertNull(shadowOf(code).getNextStartedActivity());
        // Any edit hides the hint; INVISIBLE rather than GONE keeps its place in the layout.
        type(code, R.id.signin_input_et, "0000001");
        assertEquals(View.INVISIBLE, visibility(code, R.id.signin_error_hint_tv));
    }
}
