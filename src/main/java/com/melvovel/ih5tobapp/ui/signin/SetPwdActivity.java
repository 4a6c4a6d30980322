/*
 * Sets the first password for a number, reusing the InputPwdActivity layout and visibility toggle.
 * The "key" extra and the phone are sent with the trimmed input to signUpByKey. On success the
 * phone and returned login id are saved and MainActivity starts; unlike InputPwdActivity, no
 * password is stored under "sign_pwd".
 */
package com.melvovel.ih5tobapp.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.ui.main.MainActivity;
import com.melvovel.ih5tobapp.util.MyUtils;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.ProgressConsumer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 设置密码
 */

public class SetPwdActivity extends InputPwdActivity {

    private String mKey;

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // Read before super, so it is set before initUI runs and before any click can send it.
        mKey = getIntent().getStringExtra("key");
        super.onLayoutFinished(savedInstanceState);
    }

    @Override
    protected void initUI() {
        super.initUI();
        // Clears the password that super.initUI prefilled from storage, so the field starts empty.
        mSigninInputEt.setText("");
        mSigninTopicTv.setText(getString(R.string.set_pwd));
        mSigninReTryTv.setVisibility(View.GONE);
    }

    @Override
    protected void next() {
        final String pwd = getInput();
        ApiManager.getInstance().getApi().signUpByKey(mPhone, pwd, mKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new ProgressConsumer(mProgressDialog))
                .subscribe(new NetConsumer<String>(mProgressDialog) {
                    @Override
                    protected void onSucceed(ApiResponse<String> response, String data) {
                        // The saved phone prefills InputPhoneActivity the next time it opens.
                        String loginId = response.getData();
                        SPUtils.putString("sign_phone", mPhone);
                        SPUtils.putString("login_id", loginId);
                        MyUtils.setDeviceId();
                        startActivity(new Intent(SetPwdActivity.this, MainActivity.class));
                    }
                }, new ErrorConsumer(mProgressDialog));
    }
}
