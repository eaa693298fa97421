package com.brivelor.cloud.storage.exception.social;

/**
 * Reported when the activity passed to a social network operation cannot be used.
 */
public class InvalidActivityException extends SocialException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends SocialException, so code catching SocialException also catches this.
     */
    public InvalidActivityException(String message, Throwable cause) {
        super(message, cause);
    }
}
