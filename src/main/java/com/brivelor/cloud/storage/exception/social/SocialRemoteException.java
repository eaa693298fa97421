package com.brivelor.cloud.storage.exception.social;

import com.brivelor.facebook.android.FacebookError;

/**
 * Reported when the social network itself answers with an error.
 */
public class SocialRemoteException extends SocialException {

    private static final long serialVersionUID = 1L;

    public SocialRemoteException(String message, FacebookError error) {
        // The network's FacebookError becomes the cause, so getCause returns it.
        super(message, error);
    }
}
