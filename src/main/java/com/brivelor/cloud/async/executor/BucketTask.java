package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.async.task.TaskManager;
import com.brivelor.cloud.storage.callback.KiiBucketCallBack;

/**
 * A bucket call run in the background; started by {@link BucketTaskExecutor}. Type 1 is delete.
 *
 * @param <T> the bucket type
 */
public abstract class BucketTask<T> extends TaskManager.Task<BucketTaskResult<T>> {

    private final int type;
    private final KiiBucketCallBack<T> callback;

    protected BucketTask(int type, KiiBucketCallBack<T> callback) {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public abstract BucketTaskResult<T> executeTask();

    @Override
    protected BucketTaskResult<T> failure(Exception e) {
        BucketTaskResult<T> result = new BucketTaskResult<T>();
        result.exception = e;
        return result;
    }

    @Override
    protected void deliver(int id, BucketTaskResult<T> result) {
        if (callback != null && type == 1) {
            callback.onDeleteCompleted(id, result.exception);
        }
    }
}
