package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.async.task.TaskManager;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;

/**
 * A query run in the background; started by {@link QueryTaskExecutor}. Type 1 is query.
 *
 * @param <T> the type of the objects queried
 */
public abstract class QueryTask<T> extends TaskManager.Task<QueryTaskResult<T>> {

    private final int type;
    private final KiiQueryCallBack<T> callback;

    protected QueryTask(int type, KiiQueryCallBack<T> callback) {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public abstract QueryTaskResult<T> executeTask();

    @Override
    protected QueryTaskResult<T> failure(Exception e) {
        QueryTaskResult<T> result = new QueryTaskResult<T>();
        result.exception = e;
        return result;
    }

    @Override
    protected void deliver(int id, QueryTaskResult<T> result) {
        if (callback != null && type == 1) {
            callback.onQueryCompleted(id, result.returningObject, result.exception);
        }
    }
}
