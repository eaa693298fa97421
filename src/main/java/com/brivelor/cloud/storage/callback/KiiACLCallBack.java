package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiACL;
import com.brivelor.cloud.storage.KiiACLEntry;

import java.util.Set;

/**
 * Receives the results of the asynchronous KiiACL calls on the main thread. Override the methods
 * of the calls you make; the exception is null on success.
 */
public abstract class KiiACLCallBack {

    /**
     * The token is the id that starting the save returned.
     */
    public void onSaveCompleted(int token, KiiACL acl, Exception exception) {
    }

    /**
     * The entries are the set the task returned; the cast to it is unchecked.
     */
    public void onListACLEntriesCompleted(int token, KiiACL acl, Set<KiiACLEntry> entries,
            Exception exception) {
    }
}
