package com.dalvivex.sdk.platform.common.http;

import com.landaRen.support.utils.LogUtils;

import rx.Subscriber;

/**
 * A subscriber that holds no screen: each item goes to {@link #call}, an error to
 * {@link #handleOnError}. Java, so subclasses may take the error as nullable or not.
 */
public abstract class NoContextSubscriber<T> extends Subscriber<T> {

    public abstract void call(T t);

    @Override
    public void onNext(T t) {
        call(t);
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        handleOnError(e);
    }

    public void handleOnError(Throwable e) {
        LogUtils.e("NoContextSubscriber error", e);
    }
}
