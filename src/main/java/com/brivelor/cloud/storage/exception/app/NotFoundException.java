package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers 404 Not Found.
 */
public class NotFoundException extends AppException {

    private static final long serialVersionUID = 1L;

    /**
     * KiiCloudEngine.checkStatus throws this only for status 404; the body becomes the message.
     */
    public NotFoundException(String body) {
        super(body);
    }
}
