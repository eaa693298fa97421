package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers an error status that has no exception of its own.
 */
public class UndefinedException extends AppException {

    private static final long serialVersionUID = 1L;

    /**
     * Also covers 1xx and 3xx statuses that reach KiiCloudEngine.checkStatus.
     */
    public UndefinedException(String body) {
        super(body);
    }
}
