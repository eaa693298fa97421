package com.brivelor.cloud.storage.exception;

/**
 * Thrown when a field value or a server response does not have the expected format.
 */
public class IllegalKiiBaseObjectFormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it. Use the cause form to keep the parse error.
     */
    public IllegalKiiBaseObjectFormatException(String message) {
        super(message);
    }

    public IllegalKiiBaseObjectFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
