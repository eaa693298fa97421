package com.brivelor.cloud.async.task;

/**
 * Starts KiiUser tasks.
 */
public final class TaskScheduler {

    private TaskScheduler() {
    }

    /**
     * @return the task id, which the callback receives
     */
    public static int schedule(CallbackTask task) {
        // The id comes from TaskManager, so it is unique across all kinds of task.
        return TaskManager.start(task);
    }
}
