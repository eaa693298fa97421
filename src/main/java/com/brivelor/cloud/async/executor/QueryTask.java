package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.async.task.TaskManager;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;

/**
 * A query run in the background; started by {@link QueryTaskExecutor}. Type 1 is query.
 *
 * @param <T> the type of the objects queried
 */
public abstract class QueryTask<T> extends TaskManager.Task<QueryTaskResult<T>, KiiQueryCallBack<T>> {

    /**
     * The type picks the callback method; only 1 is delivered.
     */
    protected QueryTask(int type, KiiQueryCallBack<T> callback) {
        super(type, callback);
    }

    @Override
    protected void deliver(int id, QueryTaskResult<T> result) {
        // Any type other than 1 delivers nothing.
        if (type == 1) {
            callback.onQueryCompleted(id, result.returningObject, result.exception);
        }
    }
}
