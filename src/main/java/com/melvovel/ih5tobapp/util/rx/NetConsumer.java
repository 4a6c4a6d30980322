/*
 * Base success callback for requests that return an ApiResponse. It closes any showing progress
 * dialog, logs the response and dispatches on its level field. A level of exactly "success" goes
 * to onSucceed with the unwrapped data. Anything else, including a null level, goes to onFailed.
 */
package com.melvovel.ih5tobapp.util.rx;

import android.app.Dialog;

import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.socks.library.KLog;

import io.reactivex.functions.Consumer;

abstract public class NetConsumer<T> implements Consumer<ApiResponse<T>> {

    protected Dialog mProgressDialog;

    public NetConsumer() {
    }

    public NetConsumer(Dialog progressDialog) {
        mProgressDialog = progressDialog;
    }

    @Override
    public void accept(ApiResponse<T> tApiResponse) throws Exception {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        KLog.i(tApiResponse.toString());
        // The constant is on the left, so a null level is a failure rather than an exception. The
        // comparison is case-sensitive, so "Success" also fails.
        if ("success".equals(tApiResponse.getLevel())) {
            onSucceed(tApiResponse, tApiResponse.getData());
        } else { //失败
            onFailed(tApiResponse);
        }
    }

    abstract protected void onSucceed(ApiResponse<T> tApiResponse, T data);

    /**
     * By default this toasts the server message; subclasses may override it to handle failure
     * themselves.
     */
    protected void onFailed(ApiResponse<T> tApiResponse) {
        ToastUtils.showShortToast(tApiResponse.getMessage());
    }

}
