/*
 * Shows the given dialog when an RxJava Flowable is subscribed, receiving the Subscription as a
 * subscribe-time callback. NetConsumer and ErrorConsumer dismiss a showing dialog, so passing the
 * same dialog to all three keeps it up while the request runs.
 */
package com.melvovel.ih5tobapp.util.rx;

import android.app.Dialog;

import io.reactivex.functions.Consumer;

import org.reactivestreams.Subscription;

public class ProgressConsumer implements Consumer<Subscription> {

    private Dialog mProgressDialog;

    public ProgressConsumer(Dialog progressDialog) {
        mProgressDialog = progressDialog;
    }

    @Override
    public void accept(Subscription subscription) throws Exception {
        // A null dialog is allowed and shows nothing.
        if (mProgressDialog != null)
            mProgressDialog.show();
    }
}
