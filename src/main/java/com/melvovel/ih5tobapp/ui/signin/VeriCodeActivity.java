/*
 * Runs the verification-code step of sign-in. It shows where the code was sent, runs a resend
 * countdown, lets the user request a new code, and checks the typed code with the server. The
 * "flag" intent extra chooses the path each time. When true, it uses getCodeByPhone and forwards
 * to SetPwdActivity; when false, it uses getCodeResetPwd and forwards to ResetPwdActivity. Network
 * calls run on the io scheduler and report on the main thread behind mProgressDialog. When the
 * countdown completes, the timer text gives way to the retry link.
 */
package com.melvovel.ih5tobapp.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.ProgressConsumer;
import com.melvovel.ih5tobapp.util.rx.RxUtils;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class VeriCodeActivity extends BaseSignActivity {
    private String mPhone;
    /**
     * Seconds the countdown starts from. The map in startCountDown reads it on every tick, and
     * onResume puts it back to 60.
     */
    private int mTime = 60;
    /**
     * True (the default when the extra is absent) selects the set-password flow; false selects the
     * reset-password flow.
     */
    private boolean mFlag;
    /**
     * Holds only the latest resend request, so onDestroy can dispose it.
     */
    private Disposable mDisposable;
    private Disposable mCountDownDisposable;

    @Override
    protected void onDestroy() {
        // Disposes the most recent code request and the countdown, before the base teardown.
        RxUtils.getInstance().dispose(mDisposable, mCountDownDisposable);
        super.onDestroy();
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // Both extras are read before anything else, because initUI builds its "sent to" text from
        // mPhone and every request uses it.
        mPhone = getIntent().getStringExtra("phone");
        mFlag = getIntent().getBooleanExtra("flag", true);
        mSigninInputEt.setInputType(InputType.TYPE_CLASS_NUMBER);

        super.onLayoutFinished(savedInstanceState);
        // The countdown starts as soon as the screen opens, matching the "already sent" text, so
        // an immediate resend is not offered.
        startCountDown();
    }

    @Override
    protected void initUI() {
        mSigninTopicTv.setText(getString(R.string.signin_topic_verify_phone_num));
        mSigninVericodeTv.setVisibility(View.INVISIBLE);
        mSigninHintTv.setText(getString(R.string.verify_code));
        mSigninInputEt.setHint(getString(R.string.please_input_verify_code));
        mClearBtn.setVisibility(View.GONE);

        // The error hint stays hidden until a check fails, and the retry link and timer stay
        // hidden until startCountDown decides which one shows.
        mSigninVericodeTv.setVisibility(View.VISIBLE);
        mSigninVericodeTv.setText(getString(R.string.signin_verity_code_already_send_to) + mPhone);
        mSigninErrorHintTv.setVisibility(View.INVISIBLE);
        mSigninReTryTv.setVisibility(View.GONE);
        mSigninTimeTv.setVisibility(View.GONE);
    }

    @Override
    protected void initListener() {
        mSigninNextBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
        mSigninReTryTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_btn:
                mSigninInputEt.setText("");
                break;
            case R.id.signin_next_btn:
                next();
                break;
            case R.id.signin_retry_tv:
                getVericode();
                break;
        }
    }

    /**
     * Checks the typed code and, on success, opens the next password screen. The result's data
     * goes along as the "key" extra together with the phone.
     */
    private void next() {
        final String vericode = getInput();
        // Empty input only shows a toast; no request is sent.
        if (TextUtils.isEmpty(vericode)) {
            ToastUtils.showShortToast(getString(R.string.signin_verify_can_not_be_empty));
        } else {

                ApiManager.getInstance().getApi().checkVerifyCode(mPhone, vericode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(new ProgressConsumer(mProgressDialog))
                        .subscribe(new NetConsumer<String>(mProgressDialog) {
                            @Override
                            protected void onSucceed(ApiResponse<String> response, String data) {
                                if (mFlag) {
                                    Intent setPwdIntent = new Intent(VeriCodeActivity.this, SetPwdActivity.class);
                                    setPwdIntent.putExtra("phone", mPhone);
                                    setPwdIntent.putExtra("key", response.getData());
                                    startActivity(setPwdIntent);
                                } else {
                                    Intent resetPwdIntent = new Intent(VeriCodeActivity.this, ResetPwdActivity.class);
                                    resetPwdIntent.putExtra("phone", mPhone);
                                    resetPwdIntent.putExtra("key", response.getData());
                                    startActivity(resetPwdIntent);
                                }
                            }

                            @Override
                            protected void onFailed(ApiResponse<String> response) {
                                super.onFailed(response);
                                mSigninErrorHintTv.setVisibility(View.VISIBLE);
                            }
                        }, new ErrorConsumer(mProgressDialog));

        }
    }


    /**
     * 获取验证码的方法
     */
    private void getVericode() {
        Flowable<ApiResponse<String>> flowable;
        if (mFlag) {
            flowable = ApiManager.getInstance().getApi().getCodeByPhone(mPhone,"1234");
        } else {
            flowable = ApiManager.getInstance().getApi().getCodeResetPwd(mPhone);
        }
        // The reference is kept so onDestroy can cancel a request still in flight.
        mDisposable = flowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new ProgressConsumer(mProgressDialog))
                .subscribe(new NetConsumer<String>(mProgressDialog) {
                    @Override
                    protected void onSucceed(ApiResponse<String> response, String data) {
                        ToastUtils.showShortToast(response.getMessage());
                        startCountDown();
                    }
                }, new ErrorConsumer(mProgressDialog));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the countdown start so the next startCountDown counts the full 60 seconds again.
        mTime = 60;
        mSigninErrorHintTv.setVisibility(View.INVISIBLE);
    }

    /**
     * Counts down from mTime to 0 once a second, then swaps the timer for the retry link. With
     * mTime at 60, take(61) lets ticks 0 to 60 through, and map turns them into 60, 59 … 0, so the
     * run lasts 60 seconds.
     */
    private void startCountDown() {
        mSigninReTryTv.setVisibility(View.GONE);
        mSigninTimeTv.setVisibility(View.VISIBLE);
        mCountDownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(mTime + 1)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(@NonNull Long aLong) throws Exception {
                        return mTime - aLong.intValue();
                    }
                })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(@NonNull Disposable disposable) throws Exception {
                        mSigninTimeTv.setVisibility(View.VISIBLE);
                    }
                })


                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull Integer integer) throws Exception {
                        setTimeTvInfo(integer);
                    }
                }, new ErrorConsumer(), new Action() {
                    @Override
                    public void run() throws Exception {
                        mSigninTimeTv.setVisibility(View.GONE);
                        mSigninReTryTv.setVisibility(View.VISIBLE);
                    }
                });

    }

    /**
     * Builds the timer text as a fixed prefix, the remaining seconds and a trailing unit, and
     * colours only the seconds.
     */
    private void setTimeTvInfo(int time) {
        String timeStr = String.valueOf(time);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("离下一次发送验证码还剩").append(timeStr);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorAccent));
        // Index 11 is the length of the prefix appended above, so the span starts at the first
        // digit. For time 45 it covers characters 11 to 13. The unit is appended after the span is
        // set, and EXCLUSIVE_EXCLUSIVE keeps it from growing, so the unit stays uncoloured.
        ssb.setSpan(colorSpan, 11, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append("秒");
        mSigninTimeTv.setText(ssb);
    }
}
