package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers 409 Conflict.
 */
public class ConflictException extends AppException {

    private static final long serialVersionUID = 1L;

    /**
     * KiiCloudEngine.checkStatus throws this only for status 409; the body becomes the message.
     */
    public ConflictException(String body) {
        super(body);
    }
}
