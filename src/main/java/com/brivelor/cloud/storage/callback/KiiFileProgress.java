package com.brivelor.cloud.storage.callback;

/**
 * Progress of a file transfer. The status tells the step: 1 saving the metadata, 2 uploading the
 * body, 101 downloading the body.
 */
public class KiiFileProgress {

    private final int status;
    private final long current;
    private final long total;

    /**
     * The values are not checked. For example, current 512 with total 2048 is 25%. A total of 0
     * means unknown, so check it before dividing.
     */
    public KiiFileProgress(int status, long current, long total) {
        this.status = status;
        this.current = current;
        this.total = total;
    }

    public int getStatus() {
        return status;
    }

    /**
     * @return the bytes transferred so far
     */
    public long getCurrent() {
        return current;
    }

    /**
     * @return the bytes to transfer, or 0 when not known
     */
    public long getTotal() {
        return total;
    }
}
