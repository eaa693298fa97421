package com.brivelor.cloud.async.task;

/**
 * The outcome of a KiiFile task: the file it ran on, any data it produced (the URL of a publish)
 * and the exception it failed with, if any.
 */
public class KiiTaskResult {

    /**
     * deliver never reads this; success is mException being null.
     */
    public boolean mSuccess;

    public Exception mException;

    public Object mPerformer;

    public Object mData;
}
