package com.brivelor.cloud.async.task;

/**
 * Starts KiiObject tasks.
 */
public final class DoneCallBackActionStarter {

    private DoneCallBackActionStarter() {
    }

    /**
     * @return the task id, which the callback receives
     */
    public static int start(KiiObjectRefreshAsyncTask task) {
        // The id comes from TaskManager, so it is unique across all kinds of task.
        return TaskManager.start(task);
    }
}
