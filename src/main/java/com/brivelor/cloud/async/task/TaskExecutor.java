package com.brivelor.cloud.async.task;

/**
 * Starts KiiACL tasks.
 */
public final class TaskExecutor {

    private TaskExecutor() {
    }

    /**
     * @return the task id, which the callback receives
     */
    public static int execute(CloudTask task) {
        // The id comes from TaskManager, so it is unique across all kinds of task.
        return TaskManager.start(task);
    }
}
