package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers 403 Forbidden.
 */
public class ForbiddenException extends AppException {

    private static final long serialVersionUID = 1L;

    /**
     * KiiCloudEngine.checkStatus throws this only for status 403; the body becomes the message.
     */
    public ForbiddenException(String body) {
        super(body);
    }
}
