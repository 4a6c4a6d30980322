/*
 * First step of sign-in: the user enters a phone number, prefilled from the value a successful
 * sign-in saved under "sign_phone". Next asks the server to check the number. Status 2001 opens a
 * non-cancelable confirmation dialog whose OK requests a code and, on a reply with level
 * "success", opens VeriCodeActivity with flag true. Status 4001 opens InputPwdActivity with the
 * number. Both network subscriptions are kept in fields and disposed in onDestroy, and a launch
 * with the "quit_app" extra also asks ActivityManager to pop the other activities.
 */
package com.melvovel.ih5tobapp.ui.signin;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.util.ActivityManager;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.ProgressConsumer;
import com.melvovel.ih5tobapp.util.rx.RxUtils;
import com.socks.library.KLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

/**
 * 输入手机号码
 */

public class InputPhoneActivity extends BaseSignActivity {

    /**
     * Subscription of the phone check; it is disposed in onDestroy together with mGetCodeDispose.
     */
    private Disposable mCheckPhoneDispose;
    private Disposable mGetCodeDispose;

    @Override
    protected void initUI() {
        handleQuitApp();
        mSigninTopicTv.setText(getString(R.string.login_login_by_phone));
        mSigninVericodeTv.setVisibility(View.GONE);
        mSigninHintTv.setText(getString(R.string.phone_number));
        mSigninInputEt.setHint(getString(R.string.please_input_phone_num));

        // A missing or empty saved number leaves the field blank, showing only its hint.
        String phone = SPUtils.getString("sign_phone");
        if (!TextUtils.isEmpty(phone)) {
            mSigninInputEt.setText(phone);
            // Puts the cursor after the last digit so further typing appends to the number.
            mSigninInputEt.setSelection(phone.length());
        }
        // INVISIBLE keeps the hint row's space reserved for later error messages.
        mSigninErrorHintTv.setVisibility(View.INVISIBLE);
    }

    // 推出应用
    private void handleQuitApp() {
        // The default is false, so a plain launch leaves the activity stack alone. Only a launch
        // carrying quit_app=true passes a weak reference to this activity to
        // popAllActivityExceptOne.
        if (getIntent().getBooleanExtra("quit_app", false)) {
            ActivityManager.getInstance().popAllActivityExceptOne(new WeakReference<>(this));
        }
    }

    @Override
    protected void initListener() {
        mSigninNextBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // initListener registers only the clear and next buttons, so other ids fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.clear_btn:
                // Emptying the field makes the base watcher hide the clear button again.
                mSigninInputEt.setText("");
                break;
            case R.id.signin_next_btn:
                next();
                break;
        }
    }

    /**
     * 进入下一界面, 验证码或者输入密码界面
     */
    protected void next() {
        // The check uses the trimmed text, so whitespace-only input is also rejected here without
        // a server call.
        if (TextUtils.isEmpty(getInput())) {
            ToastUtils.showShortToast(getString(R.string.signin_input_can_not_be_empty));
        } else {
            // 判断用户是否存在, 然后显示验证码输入框或者密码输入框
            mCheckPhoneDispose = ApiManager.getInstance().getApi().checkPhone(getInput())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new ProgressConsumer(mProgressDialog))
                    .subscribe(new NetConsumer<String>(mProgressDialog) {
                        @Override
                        protected void onSucceed(ApiResponse<String> response, String data) {
                            KLog.i(response);
                            // Any status other than 2001 or 4001 only shows the server message and
                            // stays on this screen.
                            if (response.getStatusCode() == 2001) {
                                showVericodeDialog();
                            } else if (response.getStatusCode() == 4001) {
                                toSignInActivity();
                            } else {
                                ToastUtils.showShortToast(response.getMessage());
                            }
                        }
                    }, new ErrorConsumer(mProgressDialog));
        }
    }

    private void showVericodeDialog() {
        // Captured when the dialog opens; the code request uses this value, while
        // toVericodeActivity later reads the field again.
        final String phone = getInput();
        new MaterialDialog.Builder(this)
                .title(getString(R.string.signin_topic_confirm_num))
                .content(getString(R.string.signin_alert_register_hint)+phone)
                .cancelable(false)
                .negativeText(getString(R.string.cancel))
                .negativeColor(getResources().getColor(R.color.colorTextGrey_666666))
                .positiveText(getString(R.string.ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The second argument is a fixed literal. Errors go to an ErrorConsumer
                        // with no progress dialog, because this request does not show one.
                        mGetCodeDispose = ApiManager.getInstance().getApi().getCodeByPhone(phone, "1234")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<ApiResponse<String>>() {
                                    @Override
                                    public void accept(ApiResponse<String> stringApiResponse) throws Exception {
                                        KLog.i(stringApiResponse);
                                        ToastUtils.showShortToast(stringApiResponse.getMessage());
                                        // The message is toasted for every reply, but navigation
                                        // happens only when the level equals "success". Putting
                                        // the literal first means a null level simply fails the
                                        // test.
                                        if ("success".equals(stringApiResponse.getLevel())) {
                                            toVericodeActivity();
                                        }
                                    }
                                }, new ErrorConsumer());
                    }
                })
                .show();
    }

    private void toVericodeActivity() {
        Intent signUpIntent = new Intent(InputPhoneActivity.this, VeriCodeActivity.class);
        signUpIntent.putExtra("phone", getInput());
        // flag true marks the launch from the phone screen; the reset path in InputPwdActivity
        // sends false.
        signUpIntent.putExtra("flag", true);
        startActivity(signUpIntent);
    }

    private void toSignInActivity() {
        Intent signInIntent = new Intent(InputPhoneActivity.this, InputPwdActivity.class);
        // InputPwdActivity reads this extra into mPhone and uses it for both sign-in and password
        // reset.
        signInIntent.putExtra("phone", getInput());
        startActivity(signInIntent);
    }

    @Override
    protected void onDestroy() {
        // Disposes both calls so that their callbacks cannot start activities or touch views after
        // this screen is gone. A field is still null if its request never ran.
        RxUtils.getInstance().dispose(mCheckPhoneDispose, mGetCodeDispose);
        super.onDestroy();
    }
}
