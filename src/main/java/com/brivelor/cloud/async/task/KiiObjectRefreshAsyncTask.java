/*
 * Turns a finished KiiObject task into the KiiObjectCallBack method for save, delete or refresh,
 * called on the main thread with the task id.
 */
package com.brivelor.cloud.async.task;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

/**
 * A KiiObject call run in the background; started by {@link DoneCallBackActionStarter}. Types: 0
 * save, 1 delete, 2 refresh.
 */
public abstract class KiiObjectRefreshAsyncTask extends TaskManager.Task<TaskResult, KiiObjectCallBack> {

    protected KiiObjectRefreshAsyncTask(int type, KiiObjectCallBack callback) {
        super(type, callback);
    }

    @Override
    protected void deliver(int id, TaskResult result) {
        switch (type) {
            case 0:
                // Save and refresh pass the object taken from result, so the task must store it
                // there.
                callback.onSaveCompleted(id, (KiiObject) result.result, result.exception);
                break;
            case 1:
                // Delete passes no object, only the exception, which is null on success.
                callback.onDeleteCompleted(id, result.exception);
                break;
            case 2:
                callback.onRefreshCompleted(id, (KiiObject) result.result, result.exception);
                break;
            // Any other type calls nothing.
            default:
                break;
        }
    }
}
