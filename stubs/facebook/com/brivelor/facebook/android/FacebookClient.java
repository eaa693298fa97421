/*
 * Stand-in for the Facebook sign-in client, which cannot be had here. It is not Facebook: it keeps
 * the session (token and expiry) and answers the authorize step from the result the app passes to
 * authorizeCallback, so that the library's Facebook code runs. No dialog is shown and nothing is
 * sent over the network.
 */
package com.brivelor.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * A Facebook session: its access token and expiry, and the authorize step.
 */
public class FacebookClient {

    /**
     * Receives the outcome of authorize.
     */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;
    private DialogListener listener;

    public FacebookClient(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * @return the expiry in milliseconds since the epoch, 0 for none
     */
    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long accessExpires) {
        this.accessExpires = accessExpires;
    }

    /**
     * A session is valid when it has a token and no expiry or one still ahead.
     */
    public boolean isSessionValid() {
        return accessToken != null
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /**
     * Starts the authorize step for appId. The stand-in shows nothing: it keeps the listener until
     * the app passes the activity result on to authorizeCallback.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        // The activity and permissions are not used here, unlike Facebook, which passes the
        // permissions to its sign-in dialog.
        this.listener = listener;
    }

    /**
     * Answers the pending authorize step. RESULT_OK with an "access_token" extra (and optionally
     * "expires_in" seconds) starts the session; an "error" extra is a Facebook error;
     * RESULT_CANCELED is a cancel.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked in this stub, unlike Facebook, which answers only the request
        // code of its own authorize activity.
        DialogListener pending = listener;
        listener = null;
        if (pending == null) {
            return;
        }
        Bundle extras = (data == null || data.getExtras() == null) ? new Bundle() : data.getExtras();
        if (resultCode == Activity.RESULT_CANCELED) {
            pending.onCancel();
        } else if (extras.getString("error") != null) {
            pending.onFacebookError(new FacebookError(extras.getString("error")));
        } else if (resultCode == Activity.RESULT_OK && extras.getString("access_token") != null) {
            setAccessToken(extras.getString("access_token"));
            String expiresIn = extras.getString("expires_in");
            setAccessExpires(expiresIn == null || "0".equals(expiresIn) ? 0
                    : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
            pending.onComplete(extras);
        } else {
            pending.onError(new DialogError("No access token for " + appId));
        }
    }

    /**
     * Answers method=auth.expireSession by ending a valid session with "true"; anything else is
     * "false".
     */
    public String request(Bundle parameters) throws IOException {
        boolean ended = "auth.expireSession".equals(parameters.getString("method"))
                && isSessionValid();
        if (ended) {
            accessToken = null;
            accessExpires = 0;
        }
        return String.valueOf(ended);
    }
}
