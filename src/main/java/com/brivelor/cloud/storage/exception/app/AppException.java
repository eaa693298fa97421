package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers with an error status. The message is the response body.
 */
public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The response body, possibly empty, becomes the exception message.
     */
    public AppException(String body) {
        super(body);
    }
}
