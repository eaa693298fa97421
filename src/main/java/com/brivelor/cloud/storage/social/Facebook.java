package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivelor.facebook.android.FacebookClient;
import com.brivelor.facebook.android.FacebookError;

import java.io.IOException;

/**
 * Utility class for Facebook Graph API access
 */
class Facebook {

	/**
	 * All calls delegate to this client, so token and expiry state live there and not in this
	 * class.
	 */
	private FacebookClient session = null;

	/**
	 * Constructs a Facebook instance
	 * 
	 * @param consumerKey
	 *            Application ID of your Facebook app
	 */
	Facebook(String consumerKey) {
		// A new client starts with no token, so a session is only valid after authorize or
		// setAccessToken.
		session = new FacebookClient(consumerKey);
	}

	/**
	 * Authorize this Facebook instance through OAuth - pop up Facebook login
	 * dialog
	 * 
	 * @param activity
	 *            Invoking activity
	 * @param permissions
	 *            List of extended permissions.
	 * @param listener
	 *            Dialog listener for asynchronous callbacks
	 */
	public void authorize(Activity activity, String[] permissions,
			FacebookClient.DialogListener listener) {
		session.authorize(activity, permissions, listener);
	}

	/**
	 * Passes the authorization response received by the Activity that called
	 * authorize(activity, permissions, dialogListener) on to this instance.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		session.authorizeCallback(requestCode, resultCode, data);
	}

	public long getAccessExpires() {
		// This returns 0 when no expiry has been set, and unlink and clearSession treat 0 as "no
		// session".
		return session.getAccessExpires();
	}

	public String getAccessToken() {
		return session.getAccessToken();
	}

	public boolean isSessionValid() {
		return session.isSessionValid();
	}

	public String request(Bundle parameters) throws IOException, FacebookError {
		// This is a blocking network call, so it is only reached from executor tasks in
		// KiiFacebookConnect.
		return session.request(parameters);
	}

	public void setAccessExpires(long accessExpires) {
		session.setAccessExpires(accessExpires);
	}

	public void setAccessToken(String accessToken) {
		session.setAccessToken(accessToken);
	}
}
