package com.brivelor.cloud.storage.exception.social;

/**
 * Thrown when a social network operation fails.
 */
public class SocialException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Base of the social exceptions; catching it handles all of them.
     */
    public SocialException(String message, Throwable cause) {
        super(message, cause);
    }
}
