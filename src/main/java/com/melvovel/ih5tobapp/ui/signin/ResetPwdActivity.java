/*
 * Screen for choosing a new password, reusing the masked input and visibility toggle of
 * InputPwdActivity. It reads "key" and "phone" from its intent, clears the prefilled password and
 * hides the reset link. On confirm it sends key, phone and new password to resetPassword, and on
 * success it returns to InputPwdActivity.
 */
package com.melvovel.ih5tobapp.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.ProgressConsumer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 重置密码
 */

public class ResetPwdActivity extends InputPwdActivity {

    private String mKey;

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // Set before super, whose chain reads mPhone and then runs initUI.
        mKey = getIntent().getStringExtra("key");
        super.onLayoutFinished(savedInstanceState);
    }

    @Override
    protected void initUI() {
        super.initUI();
        // Runs after super.initUI and wipes the saved password it prefilled.
        mSigninInputEt.setText("");
        mSigninTopicTv.setText(getString(R.string.reset_pwd));
        mSigninReTryTv.setVisibility(View.GONE);
    }

    @Override
    protected void next() {
        final String newPwd = getInput();
        if (TextUtils.isEmpty(newPwd)) {
            ToastUtils.showShortToast(getString(R.string.signin_pwd_can_not_be_empty));
            return;
        }
        // Both bounds are inclusive and apply to the trimmed text: 6 to 20 characters pass, so 5
        // is rejected and 20 accepted.
        if (newPwd.length() < 6 || newPwd.length() > 20) {
            ToastUtils.showShortToast(getString(R.string.signin_toast_pwd_length));
            return;
        }
        ApiManager.getInstance().getApi().resetPassword(mKey, mPhone, newPwd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new ProgressConsumer(mProgressDialog))
                .subscribe(new NetConsumer<String>(mProgressDialog) {
                    @Override
                    protected void onSucceed(ApiResponse<String> response, String data) {
                        ToastUtils.showShortToast(getString(R.string.signin_toast_pwd_reset_success));
                        Intent intent = new Intent(ResetPwdActivity.this, InputPwdActivity.class);
                        // The phone is passed back so the sign-in screen can send it with the new
                        // password.
                        intent.putExtra("phone", mPhone);
                        startActivity(intent);
                    }
                }, new ErrorConsumer(mProgressDialog));
    }
}
