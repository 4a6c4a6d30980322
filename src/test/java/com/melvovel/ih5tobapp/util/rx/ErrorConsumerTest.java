/*
 * Feeds ErrorConsumer a connection failure and then an ordinary exception, and checks the toast
 * each one leaves.
 */
package com.melvovel.ih5tobapp.util.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ProgressDialog;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.ui.signin.InputPhoneActivity;

import java.net.ConnectException;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The error end of the app's requests: the dialog closes and the failure is told. */
public class ErrorConsumerTest extends AppTestBase {

    @Test
    public void networkFailureSaysSoOtherErrorsShowTheirMessage() throws Exception {
        ProgressDialog dialog = new ProgressDialog(launch(InputPhoneActivity.class));
        dialog.show();
        // A ConnectException counts as a network failure: the given dialog is dismissed and a
        // fixed message replaces the exception's text.
        new ErrorConsumer(dialog).accept(new ConnectException("refused"));
        assertFalse(dialog.isShowing());
        assertEquals("网络中断，请检查您的网络状态", ShadowToast.getTextOfLatestToast());
        // With no dialog, any other exception is shown as "error: " plus its message.
        new ErrorConsumer().accept(new IllegalStateException("HTTP 500 Server Error"));
        assertEquals("error: HTTP 500 Server Error", ShadowToast.getTextOfLatestToast());
    }
}
