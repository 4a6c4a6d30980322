/*
 * Holds static flags that push messages raise and screens read, plus a lazily created singleton
 * whose getPushMsgsNum refreshes sNewMessage from the server. The request runs on an IO thread and
 * its result is handled on the main thread, so sNewMessage is written there. Any failure, whether
 * a server error or a thrown exception, only logs and leaves the flag as it was.
 */
package com.melvovel.ih5tobapp.api;

import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.socks.library.KLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Flags set by push messages (see AliMessageReceiver) and read by the screens that show them.
 */
public class AliMessageUtils {

    /** Signed in on another device. */
    public static boolean sWasKickOut;
    public static boolean sNewCaseBadge;
    public static boolean sNewInvite;
    public static boolean sNewMessage;

    private static AliMessageUtils sInstance;

    private AliMessageUtils() {
    }

    /**
     * Double-checked lazy creation: the second null check inside the lock keeps two racing threads
     * from each building an instance.
     */
    public static AliMessageUtils getInstance() {
        if (sInstance == null) {
            synchronized (AliMessageUtils.class) {
                if (sInstance == null) {
                    sInstance = new AliMessageUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * Asks the server for the unread system message count and sets sNewMessage from it.
     */
    public void getPushMsgsNum() {
        ApiManager.getInstance().getApi()
                .getUnreadMsgCount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<Integer>() {
                    @Override
                    protected void onSucceed(ApiResponse<Integer> response, Integer count) {
                        // A null count and a count of zero both clear the flag, so a count of 3
                        // sets it true and a count of 0 sets it false.
                        sNewMessage = count != null && count > 0;
                    }

                    @Override
                    protected void onFailed(ApiResponse<Integer> response) {
                        KLog.i(response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        KLog.i(throwable.toString());
                    }
                });
    }
}
