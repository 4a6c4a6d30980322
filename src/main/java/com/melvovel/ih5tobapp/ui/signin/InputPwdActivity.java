/*
 * Password step for a known phone number, which comes from the "phone" extra. It masks the input,
 * prefills the password saved under "sign_pwd", and turns the clear button into a show/hide
 * toggle. Confirm calls signIn: on success it saves the phone, the trimmed password and the
 * returned login id, then starts MainActivity; a 4001 failure instead offers a dialog to retry or
 * reset. Reset requests a code and opens VeriCodeActivity with flag false. ResetPwdActivity and
 * SetPwdActivity reuse this layout and toggle but override next.
 */
package com.melvovel.ih5tobapp.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.ui.main.MainActivity;
import com.melvovel.ih5tobapp.util.MyUtils;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.ProgressConsumer;
import com.socks.library.KLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 登录界面
 */

public class InputPwdActivity extends BaseSignActivity {

    /**
     * Read from the intent before base setup runs, so every request can use it; it is null when
     * the extra is absent.
     */
    protected String mPhone;
    /**
     * False while the text is masked; only switchPwd changes it after initUI.
     */
    protected boolean mPwdVisible;

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // Set before super so mPhone is ready before any click handler can send it.
        mPhone = getIntent().getStringExtra("phone");
        super.onLayoutFinished(savedInstanceState);
    }

    @Override
    protected void initUI() {
        mSigninTopicTv.setText(getString(R.string.signin_topic_input_pwd));
        mSigninVericodeTv.setVisibility(View.GONE);
        mSigninHintTv.setText(getString(R.string.pwd));
        mSigninInputEt.setHint(getString(R.string.please_input_pwd));
        // TYPE_CLASS_TEXT combined with the password variation masks the characters.
        mSigninInputEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        String pwd = SPUtils.getString("sign_pwd");
        if (!TextUtils.isEmpty(pwd)) {
            mSigninInputEt.setText(pwd);
            mSigninInputEt.setSelection(pwd.length());
        }
        // The button starts with the masked-state icon to match mPwdVisible false. It is forced
        // VISIBLE here, but the base watcher still hides it whenever the field becomes empty.
        setClearBtn(R.drawable.btn_password1);
        mPwdVisible = false;
        mClearBtn.setVisibility(View.VISIBLE);
        mSigninNextBtn.setText(getString(R.string.confirm));
        mSigninErrorHintTv.setVisibility(View.INVISIBLE);
        mSigninReTryTv.setText(getString(R.string.reset_pwd));
        mSigninReTryTv.setVisibility(View.VISIBLE);
    }

    protected void setClearBtn(int id) {
        // Replaces the button background, so the toggle icon follows the password state.
        mClearBtn.setBackgroundDrawable(getResources().getDrawable(id));
    }

    @Override
    protected void initListener() {
        mSigninNextBtn.setOnClickListener(this);
        mSigninReTryTv.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // On this screen the clear button toggles visibility instead of clearing the field.
            case R.id.clear_btn:
                switchPwd();
                break;
            case R.id.signin_next_btn:
                next();
                break;
            case R.id.signin_retry_tv:
                resetPwd();
                break;
        }
    }

    private void resetPwd() {
        // Requests a reset code for mPhone and shows the progress dialog while subscribed. The
        // wrong-password dialog also calls this.
        ApiManager.getInstance().getApi().getCodeResetPwd(mPhone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new ProgressConsumer(mProgressDialog))
                .subscribe(new NetConsumer<String>(mProgressDialog) {
                    @Override
                    protected void onSucceed(ApiResponse<String> response, String data) {
                        ToastUtils.showShortToast(response.getMessage());
                        // flag false sets this launch apart from the one in InputPhoneActivity,
                        // which sends true.
                        Intent resetPwdIntent = new Intent(InputPwdActivity.this, VeriCodeActivity.class);
                        resetPwdIntent.putExtra("phone", mPhone);
                        resetPwdIntent.putExtra("flag", false);
                        startActivity(resetPwdIntent);
                    }
                }, new ErrorConsumer(mProgressDialog));

    }

    protected void switchPwd() {
        if (!mPwdVisible) {
            // Shows plain text by switching to the visible-password variation and the second icon.
            mSigninInputEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            setClearBtn(R.drawable.btn_password2);
            // Puts the cursor back after the last character once the input type has changed; the
            // masked branch does the same.
            mSigninInputEt.setSelection(mSigninInputEt.getText().length());
        } else {
            mSigninInputEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            setClearBtn(R.drawable.btn_password1);
            mSigninInputEt.setSelection(mSigninInputEt.getText().length());
        }
        // Flipped after the branch, so successive clicks alternate: masked, visible, masked.
        mPwdVisible = !mPwdVisible;
    }

    protected void next() {
        // Sends mPhone with the trimmed input. The progress dialog is shown on subscribe and
        // passed to both consumers.
        ApiManager.getInstance().getApi().signIn(mPhone, getInput())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new ProgressConsumer(mProgressDialog))
                .subscribe(new NetConsumer<String>(mProgressDialog) {
                    @Override
                    protected void onSucceed(ApiResponse<String> response, String data) {
                        KLog.i(response);
                        onLoadSuccess(response);
                    }

                    @Override
                    protected void onFailed(ApiResponse<String> response) {
                        // Only status 4001 gets the retry/reset dialog; other failures keep
                        // NetConsumer's default handling.
                        if (response.getStatusCode() == 4001) {
                            new MaterialDialog.Builder(InputPwdActivity.this)
                                    .title(R.string.hint)
                                    .content(R.string.signin_pwd_error_hint)
                                    .negativeText(R.string.input_pwd_again)
                                    .positiveText(R.string.reset_pwd)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Follows the same flow as tapping the reset text
                                            // view.
                                            resetPwd();
                                        }
                                    })
                                    .show();
                        } else {
                            super.onFailed(response);
                        }
                    }
                }, new ErrorConsumer(mProgressDialog));
    }


    private void onLoadSuccess(ApiResponse<String> response) {
        // These two keys prefill InputPhoneActivity and this screen on the next launch.
        SPUtils.putString("sign_phone", mPhone);
        SPUtils.putString("sign_pwd", getInput());
        // The response data is stored as the login id.
        String loginId = response.getData();
        SPUtils.putString("login_id", loginId);
        MyUtils.setDeviceId();
        startActivity(new Intent(this, MainActivity.class));
    }


}
