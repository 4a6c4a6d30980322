package com.melvovel.ih5tobapp.event;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * App-wide event bus. Events reach only the subscribers present when they are posted, on the
 * posting thread.
 */
public class RxBus {

    private static RxBus sInstance;

    private final Subject<Object> mBus;

    private RxBus() {
        mBus = PublishSubject.<Object>create().toSerialized();
    }

    public static RxBus getInstance() {
        if (sInstance == null) {
            synchronized (RxBus.class) {
                if (sInstance == null) {
                    sInstance = new RxBus();
                }
            }
        }
        return sInstance;
    }

    public void post(Object event) {
        mBus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return mBus.ofType(eventType);
    }
}
