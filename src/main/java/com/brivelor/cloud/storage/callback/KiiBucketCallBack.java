package com.brivelor.cloud.storage.callback;

/**
 * Receives the results of the asynchronous bucket calls on the main thread; the exception is null
 * on success.
 *
 * @param <T> the bucket type
 */
public abstract class KiiBucketCallBack<T> {

    /**
     * The token is the id that starting the delete returned.
     */
    public void onDeleteCompleted(int token, Exception exception) {
    }
}
