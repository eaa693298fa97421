package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.async.task.TaskManager;
import com.brivelor.cloud.storage.callback.KiiBucketCallBack;

/**
 * A bucket call run in the background; started by {@link BucketTaskExecutor}. Type 1 is delete.
 *
 * @param <T> the bucket type
 */
public abstract class BucketTask<T> extends TaskManager.Task<BucketTaskResult<T>, KiiBucketCallBack<T>> {

    /**
     * The type picks the callback method; only 1 is delivered.
     */
    protected BucketTask(int type, KiiBucketCallBack<T> callback) {
        super(type, callback);
    }

    @Override
    protected void deliver(int id, BucketTaskResult<T> result) {
        // Any type other than 1 delivers nothing.
        if (type == 1) {
            callback.onDeleteCompleted(id, result.exception);
        }
    }
}
