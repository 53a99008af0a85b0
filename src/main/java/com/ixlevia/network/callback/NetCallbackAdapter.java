/*
 * Wraps another NetCallback and forwards each of the five request events to it, so a subclass can
 * override single events and still pass them on.
 */
package com.ixlevia.network.callback;

public class NetCallbackAdapter<T> extends NetCallback<T> {
    public NetCallback<T> callback;

    /**
     * The wrapped callback may be null; every override then does nothing instead of throwing.
     */
    public NetCallbackAdapter(NetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {
        if (callback != null) {
            callback.onStart();
        }
    }

    @Override
    public void onNoNet() {
        if (callback != null) {
            callback.onNoNet();
        }
    }

    @Override
    public void onSucceed(T data) {
        if (callback != null) {
            callback.onSucceed(data);
        }
    }

    @Override
    public void onFailed(String message) {
        if (callback != null) {
            callback.onFailed(message);
        }
    }

    @Override
    public void onComplete() {
        if (callback != null) {
            callback.onComplete();
        }
    }
}
