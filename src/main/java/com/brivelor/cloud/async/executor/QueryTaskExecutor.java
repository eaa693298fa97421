package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.async.task.TaskManager;

/**
 * Starts query tasks.
 *
 * @param <T> the type of the objects queried
 */
public class QueryTaskExecutor<T> {

    /**
     * @return the task id, which the callback receives
     */
    public int execute(QueryTask<T> task) {
        // The id comes from TaskManager, so it is unique across all kinds of task.
        return TaskManager.start(task);
    }
}
