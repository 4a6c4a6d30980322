/*
 * Lets the user edit a nickname passed in through the "nick_name" intent extra and submit it to
 * the server. In onLayoutFinished the field is prefilled, the cursor is moved to the end, the soft
 * keyboard is opened after a short delay, and then the listeners are attached. A TextWatcher greys
 * or highlights the save label and hides or shows the clear button as the field empties or fills.
 * Saving trims the text, rejects an empty value, closes without a request when nothing changed,
 * and otherwise calls setUserInfo behind a progress dialog, finishing with RESULT_OK on success.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.util.git.singleton.KeyboardUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.ProgressConsumer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class NickActivity extends BaseActivity implements View.OnClickListener {

    private TextView mSaveTv;
    private EditText mNickNameEt;
    /**
     * Original nickname from the intent, possibly null; saveNickName compares the edited text
     * against it to skip a request when nothing changed.
     */
    private String mNickName;
    private ImageButton mClearNickIv;
    /**
     * Kept in a field so onDestroy can remove this same watcher instance.
     */
    private TextWatcher mTextWatcher;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher so the EditText no longer calls back into this activity after it is
        // destroyed.
        mNickNameEt.removeTextChangedListener(mTextWatcher);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nick_name;
    }

    @Override
    protected void findView() {
        mSaveTv = findViewById(R.id.save_tv);
        mNickNameEt = findViewById(R.id.nick_name_et);
        mClearNickIv = findViewById(R.id.clear_nick_iv);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // setText runs before initListener, so the prefilled text does not trigger onTextChanged;
        // the save label and clear button keep their layout state until the first edit.
        setText();
        showEditText();
        initListener();
    }

    private void setText() {
        // A missing extra leaves mNickName null and the field empty; any non-empty input then
        // counts as a change.
        mNickName = getIntent().getStringExtra("nick_name");
        if (mNickName != null) {
            mNickNameEt.setText(mNickName);
        }
    }

    private void showEditText() {
        // Places the cursor after the prefilled text, e.g. "Tom" gives selection index 3.
        mNickNameEt.setSelection(mNickNameEt.getText().length());
        // The timer emits once after 300 ms off the main thread; observeOn switches back to the
        // main thread because the keyboard call touches a view.
        Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        KeyboardUtils.getInstance().showSoftInput(mNickNameEt);
                    }
                }, new ErrorConsumer());
    }

    private void initListener() {
        findViewById(R.id.clear_nick_iv).setOnClickListener(this);
        mSaveTv.setOnClickListener(this);

        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the whole current text, so only a truly empty field greys the save label; a
                // field of spaces still looks savable even though saveNickName trims it to empty.
                if (s.length() == 0 ) {
                    mSaveTv.setTextColor(getResources().getColor(R.color.colorTextGrey_666666));
                    mClearNickIv.setVisibility(View.GONE);
                } else {
                    mSaveTv.setTextColor(getResources().getColor(R.color.colorBlue));
                    mClearNickIv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        };

        mNickNameEt.addTextChangedListener(mTextWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_nick_iv:
                // Clearing the text fires the watcher, which hides this button and greys the save
                // label.
                mNickNameEt.setText("");
                break;
            case R.id.save_tv:
                saveNickName();
                break;
            default:
                break;

        }
    }

    private void saveNickName() {
        // Trimmed before checking, so "  Tom " becomes "Tom" and whitespace-only input becomes
        // empty and hits the toast.
        String nick = mNickNameEt.getText().toString().trim();
        if (TextUtils.isEmpty(nick)) {
            ToastUtils.showShortToast("昵称不能为空！");
        } else {
            // equals against a null mNickName returns false, so a missing original always leads to
            // a request.
            if (nick.equals(mNickName)) {
                this.finish();
                return;
            }
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.please_wait));
            // The first argument is null here and the nickname goes in the second; SetIconActivity
            // calls the same method the other way round with a photo id.
            ApiManager.getInstance().getApi()
                    .setUserInfo(null, nick)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new ProgressConsumer(dialog))
                    .subscribe(new NetConsumer<String>(dialog) {
                        @Override
                        protected void onSucceed(ApiResponse<String> response, String data) {
                            ToastUtils.showShortToast(response.getMessage());
                            // RESULT_OK only on a successful request; the unchanged path finishes
                            // without setting a result.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, new ErrorConsumer(dialog));
        }
    }
}
