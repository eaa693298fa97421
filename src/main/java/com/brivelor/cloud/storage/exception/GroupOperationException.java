package com.brivelor.cloud.storage.exception;

/**
 * Thrown when a group operation fails; the cause is the network, server or format error.
 */
public class GroupOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Utils.throwException rethrows the cause when it is an IO or app exception.
     */
    public GroupOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
