package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiFile;

/**
 * Receives the results and the progress of the asynchronous KiiFile calls on the main thread.
 * Override the methods of the calls you make; the exception is null on success.
 */
public abstract class KiiFileCallBack {

    public void onSaveCompleted(int token, KiiFile file, Exception exception) {
    }

    public void onSaveMetaDataCompleted(int token, KiiFile file, Exception exception) {
    }

    /**
     * No file is passed; the body has already been written to the path given.
     */
    public void onDownloadFileBodyCompleted(int token, Exception exception) {
    }

    public void onRefreshCompleted(int token, KiiFile file, Exception exception) {
    }

    public void onDeleteCompleted(int token, Exception exception) {
    }

    public void onMoveToTrashCompleted(int token, KiiFile file, Exception exception) {
    }

    public void onRestoreFromTrashCompleted(int token, KiiFile file, Exception exception) {
    }

    /**
     * The url comes from the task's mData.
     */
    public void onPublishCompleted(int token, KiiFile file, String url, Exception exception) {
    }

    /**
     * Progress arrives under the same token as the result, and only while the task is still
     * pending.
     */
    public void onProgressUpdate(int token, KiiFileProgress progress) {
    }
}
