/*
 * Part of the Facebook sign-in stand-in (see FacebookClient): an error answered by Facebook.
 */
package com.brivelor.facebook.android;

/**
 * An error answered by Facebook.
 */
public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
