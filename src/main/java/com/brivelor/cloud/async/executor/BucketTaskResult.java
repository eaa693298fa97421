package com.brivelor.cloud.async.executor;

/**
 * The outcome of a bucket task: the exception it failed with, or null.
 *
 * @param <T> the bucket type
 */
public class BucketTaskResult<T> {

    /**
     * Null means the task succeeded.
     */
    public Exception exception;
}
