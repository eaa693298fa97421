package com.brivelor.cloud.async.task;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

/**
 * A KiiObject call run in the background; started by {@link DoneCallBackActionStarter}. Types: 0
 * save, 1 delete, 2 refresh.
 */
public abstract class KiiObjectRefreshAsyncTask extends TaskManager.Task<TaskResult> {

    private final int type;
    private final KiiObjectCallBack callback;

    protected KiiObjectRefreshAsyncTask(int type, KiiObjectCallBack callback) {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public abstract TaskResult executeTask();

    @Override
    protected TaskResult failure(Exception e) {
        TaskResult result = new TaskResult();
        result.exception = e;
        return result;
    }

    @Override
    protected void deliver(int id, TaskResult result) {
        if (callback == null) {
            return;
        }
        switch (type) {
            case 0:
                callback.onSaveCompleted(id, (KiiObject) result.result, result.exception);
                break;
            case 1:
                callback.onDeleteCompleted(id, result.exception);
                break;
            case 2:
                callback.onRefreshCompleted(id, (KiiObject) result.result, result.exception);
                break;
            default:
                break;
        }
    }
}
