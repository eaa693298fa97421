package com.brivelor.cloud.storage.exception.social;

import com.brivelor.facebook.android.DialogError;

/**
 * Reported when the sign-in dialog is cancelled or fails. The dialog error, if any, is the cause
 * unless another cause is given.
 */
public class DialogInteractionException extends SocialException {

    private static final long serialVersionUID = 1L;

    public DialogInteractionException(String message, DialogError error, Throwable cause) {
        // An explicit cause wins over error. When both are null, the exception has no cause.
        super(message, cause != null ? cause : error);
    }
}
