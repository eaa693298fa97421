package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers 401 Unauthorized.
 */
public class UnauthorizedException extends AppException {

    private static final long serialVersionUID = 1L;

    /**
     * KiiCloudEngine.checkStatus throws this only for status 401; the body becomes the message.
     */
    public UnauthorizedException(String body) {
        super(body);
    }
}
