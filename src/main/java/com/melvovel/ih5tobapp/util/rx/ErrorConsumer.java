/*
 * Error callback for RxJava requests: it closes an optional progress dialog and tells the user
 * what went wrong by toast. Timeouts, refused connections and unknown hosts share one
 * network-interrupted message. Any other error shows its own message after "error: ", and the
 * stack trace is always printed.
 */
package com.melvovel.ih5tobapp.util.rx;

import android.app.Dialog;

import com.melvovel.ih5tobapp.util.git.ToastUtils;

import io.reactivex.functions.Consumer;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ErrorConsumer implements Consumer<Throwable> {

    private Dialog mProgressDialog;

    public ErrorConsumer(Dialog progressDialog) {
        mProgressDialog = progressDialog;
    }

    public ErrorConsumer() {
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        // Checking isShowing keeps an already closed dialog from being dismissed again.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        if (throwable instanceof SocketTimeoutException) {
            ToastUtils.showShortToast("网络中断，请检查您的网络状态");
        } else if (throwable instanceof ConnectException) {
            ToastUtils.showShortToast("网络中断，请检查您的网络状态");
        } else if (throwable instanceof UnknownHostException) {
            ToastUtils.showShortToast("网络中断，请检查您的网络状态");
        } else {
            // A throwable with no message shows as "error: null".
            ToastUtils.showShortToast("error: " + throwable.getMessage());
        }
        throwable.printStackTrace();
    }
}
