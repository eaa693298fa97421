package com.brivelor.cloud.async.task;

/**
 * Starts KiiFile tasks.
 */
public final class KiiTaskExecutor {

    private KiiTaskExecutor() {
    }

    /**
     * @return the task id, which the callback and the progress updates receive
     */
    public static int execute(KiiTask task) {
        // The id comes from TaskManager, so it is unique across all kinds of task.
        return TaskManager.start(task);
    }
}
