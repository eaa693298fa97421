package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.async.task.TaskManager;

/**
 * Starts bucket tasks.
 *
 * @param <T> the bucket type
 */
public class BucketTaskExecutor<T> {

    /**
     * @return the task id, which the callback receives
     */
    public int execute(BucketTask<T> task) {
        // The id comes from TaskManager, so it is unique across all kinds of task.
        return TaskManager.start(task);
    }
}
