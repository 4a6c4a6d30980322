/*
 * Shared screen for the sign-in flow. It binds the views of one common layout, then lets
 * subclasses set texts and click handling through initUI and initListener, and only after that
 * adds its own input watcher and progress dialog. The watcher shows the clear button only while
 * the input has text, and it hides a visible error hint as soon as the user types. About 300 ms
 * after setup the soft keyboard opens on the input field, and getInput gives subclasses the
 * trimmed field text.
 */
package com.melvovel.ih5tobapp.ui.signin;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.util.git.singleton.KeyboardUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * 登录、注册、找回密码基类
 */

public abstract class BaseSignActivity extends BaseActivity implements View.OnClickListener {

    protected TextView mSigninTopicTv;
    protected TextView mSigninVericodeTv;
    protected TextView mSigninHintTv;
    protected EditText mSigninInputEt;
    protected TextView mSigninErrorHintTv;
    protected Button mSigninNextBtn;
    protected TextView mSigninReTryTv;
    protected TextView mSigninTimeTv;
    protected ImageButton mClearBtn;
    protected TextWatcher mWatcher;
    /**
     * Used by subclasses to show progress during their network calls, so it exists only after
     * onLayoutFinished has run.
     */
    protected ProgressDialog mProgressDialog;

    @Override
    protected void onDestroy() {
        // mWatcher is set only in onLayoutFinished, so this check skips detaching when setup never
        // got that far.
        if (mWatcher != null) {
            mSigninInputEt.removeTextChangedListener(mWatcher);
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_sign;
    }

    @Override
    protected void findView() {
        mSigninTopicTv = findViewById(R.id.signin_topic_tv);
        mSigninVericodeTv = findViewById(R.id.signin_vericode_tv);
        mSigninHintTv = findViewById(R.id.signin_hint_tv);
        mSigninInputEt = findViewById(R.id.signin_input_et);
        mSigninErrorHintTv = findViewById(R.id.signin_error_hint_tv);
        mSigninNextBtn = findViewById(R.id.signin_next_btn);
        mSigninReTryTv = findViewById(R.id.signin_retry_tv);
        mSigninTimeTv = findViewById(R.id.signin_time_tv);
        mClearBtn = findViewById(R.id.clear_btn);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // initUI runs before the watcher is attached, so text that a subclass sets there does not
        // trigger the clear-button and error-hint updates. These steps read views that findView
        // must already have bound.
        initUI();
        initListener();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides the clear button and any character shows it; for example,
                // typing one digit into an empty field makes the button visible.
                if (s.length() == 0) {
                    mClearBtn.setVisibility(View.GONE);
                } else {
                    mClearBtn.setVisibility(View.VISIBLE);
                }
                // Editing sets the error hint to INVISIBLE rather than GONE, so its row keeps its
                // space and the layout does not shift.
                if (mSigninErrorHintTv.getVisibility() == View.VISIBLE) {
                    mSigninErrorHintTv.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mSigninInputEt.addTextChangedListener(mWatcher);
        // 延时弹出软键盘
        Observable.timer(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                // This runs on the main thread because of observeOn. The 300 ms timer delays the
                // keyboard request instead of issuing it during setup.
                KeyboardUtils.getInstance().showSoftInput(mSigninInputEt);
            }
        }, new ErrorConsumer());
    }

    protected String getInput() {
        // Leading and trailing spaces are dropped, so "  abc  " yields "abc" and a field of only
        // spaces yields an empty string.
        return mSigninInputEt.getText().toString().trim();
    }

    /**
     * Called from onLayoutFinished after the views are bound; subclasses set titles, hints and
     * initial text here.
     */
    protected abstract void initUI();

    /**
     * Called right after initUI; subclasses register this activity as the click listener for the
     * views they use.
     */
    protected abstract void initListener();
}
