/*
 * Part of the Facebook sign-in stand-in (see FacebookClient): an error of the sign-in dialog.
 */
package com.brivelor.facebook.android;

/**
 * An error of the sign-in dialog.
 */
public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
