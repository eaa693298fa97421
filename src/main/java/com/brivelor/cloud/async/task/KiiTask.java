package com.brivelor.cloud.async.task;

import com.brivelor.cloud.storage.KiiFile;
import com.brivelor.cloud.storage.callback.KiiFileCallBack;
import com.brivelor.cloud.storage.callback.KiiFileProgress;

/**
 * A KiiFile call run in the background, which may report transfer progress; started by
 * {@link KiiTaskExecutor}. Types: 0 save, 1 save metadata, 2 download the body, 3 refresh,
 * 5 delete, 6 move to trash, 7 restore from trash, 10 publish.
 */
public abstract class KiiTask extends TaskManager.Task<KiiTaskResult, KiiFileCallBack> {

    protected KiiTask(int type, KiiFileCallBack callback) {
        super(type, callback);
    }

    /**
     * Reports progress to the callback on the main thread; called from the task's work.
     */
    public void updateProgress(final KiiFileProgress progress) {
        // Without a callback no progress message is posted at all.
        if (callback != null) {
            // If the task has been delivered or cancelled by the time this message runs, it is
            // dropped.
            TaskManager.progress(this, id -> callback.onProgressUpdate(id, progress));
        }
    }

    @Override
    protected void deliver(int id, KiiTaskResult result) {
        // Success is mException == null: some tasks never set mSuccess.
        KiiFile file = (KiiFile) result.mPerformer;
        Exception e = result.mException;
        // Types 4, 8 and 9, and those above 10, deliver nothing.
        switch (type) {
            case 0:
                callback.onSaveCompleted(id, file, e);
                break;
            case 1:
                callback.onSaveMetaDataCompleted(id, file, e);
                break;
            case 2:
                callback.onDownloadFileBodyCompleted(id, e);
                break;
            case 3:
                callback.onRefreshCompleted(id, file, e);
                break;
            case 5:
                callback.onDeleteCompleted(id, e);
                break;
            case 6:
                callback.onMoveToTrashCompleted(id, file, e);
                break;
            case 7:
                callback.onRestoreFromTrashCompleted(id, file, e);
                break;
            case 10:
                // A publish task must put a String, the URL, in mData.
                callback.onPublishCompleted(id, file, (String) result.mData, e);
                break;
            default:
                break;
        }
    }
}
