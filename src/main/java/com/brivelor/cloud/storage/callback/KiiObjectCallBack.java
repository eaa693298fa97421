package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiObject;

/**
 * Receives the results of the asynchronous KiiObject calls on the main thread. Override the
 * methods of the calls you make; the exception is null on success.
 */
public abstract class KiiObjectCallBack {

    /**
     * The object is taken from the task's result.
     */
    public void onSaveCompleted(int token, KiiObject object, Exception exception) {
    }

    public void onDeleteCompleted(int token, Exception exception) {
    }

    public void onRefreshCompleted(int token, KiiObject object, Exception exception) {
    }
}
