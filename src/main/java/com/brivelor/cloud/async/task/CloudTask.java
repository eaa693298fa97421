/*
 * Turns a finished KiiACL task into the KiiACLCallBack method that its type selects, called on the
 * main thread with the task id.
 */
package com.brivelor.cloud.async.task;

import com.brivelor.cloud.storage.KiiACL;
import com.brivelor.cloud.storage.KiiACLEntry;
import com.brivelor.cloud.storage.callback.KiiACLCallBack;

import java.util.Set;

/**
 * A KiiACL call run in the background; started by {@link TaskExecutor}. Types: 1 save, 2 list the
 * entries.
 */
public abstract class CloudTask extends TaskManager.Task<TaskResult, KiiACLCallBack> {

    protected CloudTask(int type, KiiACLCallBack callback) {
        super(type, callback);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void deliver(int id, TaskResult result) {
        // ACL tasks keep the ACL they ran on in target, so that result is free to hold the listed
        // entries.
        KiiACL acl = (KiiACL) result.target;
        switch (type) {
            case 1:
                callback.onSaveCompleted(id, acl, result.exception);
                break;
            case 2:
                // The cast is unchecked, so the task's work must store a Set of KiiACLEntry in
                // result.
                callback.onListACLEntriesCompleted(id, acl, (Set<KiiACLEntry>) result.result,
                        result.exception);
                break;
            default:
                break;
        }
    }
}
