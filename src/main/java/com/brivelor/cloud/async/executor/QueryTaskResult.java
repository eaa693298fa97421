package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.query.KiiQueryResult;

/**
 * The outcome of a query task: the page found, or the exception it failed with.
 *
 * @param <T> the type of the objects queried
 */
public class QueryTaskResult<T> {

    public Exception exception;

    /**
     * This is read together with exception when a type 1 task is delivered.
     */
    public KiiQueryResult<T> returningObject;
}
