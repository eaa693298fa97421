package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.query.KiiQueryResult;

/**
 * Receives the results of asynchronous queries on the main thread; the exception is null on
 * success.
 *
 * @param <T> the type of the objects queried
 */
public abstract class KiiQueryCallBack<T> {

    /**
     * The token is the id the query's start returned.
     */
    public void onQueryCompleted(int token, KiiQueryResult<T> result, Exception exception) {
    }
}
