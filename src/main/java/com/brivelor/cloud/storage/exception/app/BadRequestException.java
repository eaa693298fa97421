package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers 400 Bad Request.
 */
public class BadRequestException extends AppException {

    private static final long serialVersionUID = 1L;

    /**
     * KiiCloudEngine.checkStatus throws this only for status 400; the body becomes the message.
     */
    public BadRequestException(String body) {
        super(body);
    }
}
