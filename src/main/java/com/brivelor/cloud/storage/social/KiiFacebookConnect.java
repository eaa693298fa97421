package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.brivelor.facebook.android.DialogError;
import com.brivelor.facebook.android.FacebookClient;
import com.brivelor.facebook.android.FacebookError;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiInternalUtil;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiSocialCallBack;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.exception.social.DialogInteractionException;
import com.brivelor.cloud.storage.exception.social.InvalidActivityException;
import com.brivelor.cloud.storage.exception.social.SocialException;
import com.brivelor.cloud.storage.exception.social.SocialRemoteException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides functionality to connect a Kii user and a Facebook user
 * </p>
 * For connecting a Kii user = Facebook user, this class will retrieve a Kii
 * user by using an access token returned by Facebook Authorization.
 * </p>
 * <b>Attention:</b><br/>
 * Calling this class may invoke a thread that include network communication and
 * block the calling thread until it has finished.
 * </p>
 * 
 */
public class KiiFacebookConnect implements KiiSocialConnect {

	/**
	 * All tokens are stored under this key in the shared TokenStore2, so other networks' tokens
	 * are not touched.
	 */
	private static final KiiSocialConnect.SocialNetwork socialNetwork = KiiSocialConnect.SocialNetwork.FACEBOOK;

	enum Type {
		LOGIN, LINK
	}

	/**
	 * This is eager and the constructor is private, so every caller shares one Facebook client and
	 * one token store.
	 */
	private static KiiFacebookConnect instance = new KiiFacebookConnect();
	private Facebook facebook = null;
	private String consumerKey = null;
	private TokenStore2 tokenStore = null;
	private ThreadPoolExecutor executor = null;

	/** Access token place holder key. */
	public final static String ACCESS_TOKEN = "access_token";

	/** Access token expires place holder key. */
	public final static String ACCESS_EXPIRES = "access_expires";

	/** Facebook permissions place holder key. */
	public final static String FACEBOOK_PERMISSIONS = "permissions";

	private KiiFacebookConnect() {
		// The 10 core threads never time out, because keep-alive is Long.MAX_VALUE. Submissions
		// queue after 10 busy threads and spawn extra threads once 10 are also queued.
		executor = new ThreadPoolExecutor(10, Integer.MAX_VALUE, Long.MAX_VALUE, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10));
	}
	
	/**
	 * Initializes Facebook client object
	 * 
	 * @param consumerKey
	 *            Consumer Key
	 * @throws IllegalArgumentException
	 *             if consumerKey is null or empty string
	 */
	@Override
	public synchronized void initialize(String consumerKey, String consumerId,
			Bundle options) {
		if (TextUtils.isEmpty(consumerKey)) {
			throw new IllegalArgumentException(
					"SocialNetwork consumerkey is null or empty");
		}
		// The client is rebuilt only when the key changes, so calling this again with the same key
		// keeps the current session.
		if (facebook == null || !consumerKey.equals(this.consumerKey)) {
			this.consumerKey = consumerKey;
			facebook = new Facebook(consumerKey);
			tokenStore = TokenStore2.getInstance();
		}
	}

	/**
	 * Logs in to Kii with a Facebook account.
	 * 
	 * @param activity
	 *            Caller Activity
	 * @param options
	 *            Use KiiFacebookConnect.ACCESS_TOKEN and/or
	 *            KiiFacebookConnect.ACCESS_EXPIRES to place access_token string
	 *            value and/or the value of expires string, and
	 *            KiiFacebookConnect.FACEBOOK_PERMISSIONS to place the requested
	 *            permissions. May be null. See below example for details.</br>
	 * 
	 * @param callback
	 *            KiiSocialCallBack. Used to notify results.
	 * @throws NullPointerException
	 *             if activity is null.
	 * @throws IllegalStateException
	 *             if this instance has not been initialized.
	 * 
	 * 
	 *             Example:
	 * 
	 *             1) Log in with a persisted Facebook access token:
	 * 
	 *             Bundle extras = new Bundle();
	 * 
	 *             extras.putString(KiiFacebookConnect.ACCESS_TOKEN, "Persisted
	 *             Access token string"); extras.putString(KiiFacebookConnect.
	 *             ACCESS_EXPIRES, "persisted time in milliseconds string");
	 *             KiiFacebookConnect.getInstance().logIn(activity, extras,
	 *             callback); 2) Log in without extras:
	 * 
	 *             KiiFacebookConnect.getInstance().logIn(activity, null,
	 *             callback);
	 * 
	 */
	@Override
	public void logIn(final Activity activity, final Bundle options,
			KiiSocialCallBack callback) {

		// An activity that is finishing is reported through the callback rather than thrown, while
		// the checks that follow throw.
		if (activity.isFinishing()) {
			callback.onLoginCompleted(socialNetwork, null,
					new InvalidActivityException("Passed activity has finished.", null));
			return;
		}

		// This check runs after the isFinishing check, so an uninitialized instance given a
		// finishing activity reports through the callback instead of throwing.
		if (facebook == null) {
			throw new IllegalStateException(
					"KiiFacebookConnect not initialized.");
		}
		authenticate(activity, options, callback, Type.LOGIN);
	}

	@Override
	public void link(final Activity activity, final Bundle options,
			KiiSocialCallBack callback) {
	    // Linking needs an initialized Kii SDK and a current Kii user, unlike logIn.
	    Utils.checkInitialize(true);

		if (activity.isFinishing()) {
			callback.onLinkCompleted(socialNetwork, KiiUser.getCurrentUser(),
					new InvalidActivityException("Passed activity has finished", null));
			return;
		}

		if (facebook == null) {
			throw new IllegalStateException(
					"KiiFacebookConnect not initialized.");
		}
		authenticate(activity, options, callback, Type.LINK);
	}

	/**
	 * Unlinks Kii user and Facebook user. Kii user and Facebook user no longer
	 * connect.
	 * 
	 * @throws IllegalStateException
	 *             if this instance has not been initialized or there is no
	 *             Facebook login.
	 * 
	 */
	@Override
	public void unlink(Activity activity, Bundle options,
			KiiSocialCallBack callback) {
        Utils.checkInitialize(true);

		if (activity.isFinishing()) {
			callback.onUnLinkCompleted(socialNetwork, null,
					new InvalidActivityException("Passed activity has finished.", null));
			return;
		}

		if (facebook == null) {
			throw new IllegalStateException(
					"KiiFacebookConnect not initialized.");
		}
		// This throws only when both the token is empty and the expiry is 0. A token with no
		// expiry is still allowed to unlink.
		if (TextUtils.isEmpty(facebook.getAccessToken())
				&& facebook.getAccessExpires() == 0) {
			throw new IllegalStateException("You must Login Facebook first");
		}
		clearAndUnlink(activity, callback);
	}

	/**
	 * Links the provided Facebook access token to the current Kii user via
	 * cloud. This method must be called in background thread.
	 * 
	 * @param token
	 *            Facebook access token.
	 * @throws BadRequestException
	 *             If a request parameter is not valid.
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 * @throws IOException
	 * @throws SocialException
	 */
	private static KiiUser linkFacebookAccount(String token)
			throws BadRequestException, ConflictException, ForbiddenException,
			NotFoundException, UnauthorizedException, UndefinedException,
			IOException, SocialException, JSONException {

		JSONObject payload = new JSONObject();
		payload.put("accessToken", token);

		// The request targets the current user ("me"), so it needs the bearer token set just
		// below.
		String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users", "me", "facebook", "link");
		HttpPost post = new HttpPost(url);
		post.setHeader("X-Kii-AppID", Kii.getAppId());
		post.setHeader("X-Kii-AppKey", Kii.getAppKey());
		KiiCloudEngine.setAuthBearer(post);
		post.setHeader("content-type",
				"application/vnd.kii.LinkFacebookRequest+json");
		StringEntity entity = new StringEntity(payload.toString(),
		"UTF-8");
		post.setEntity(entity);

		KiiCloudEngine.httpRequest(post);
		KiiUser user = KiiUser.getCurrentUser();
		// The refresh pulls the server state after linking, so the returned user reflects the new
		// Facebook link.
		user.refresh();
		return user;
	}
	
	private static KiiUser unlinkFacebookAccount() throws BadRequestException, ConflictException, ForbiddenException, NotFoundException, UnauthorizedException, UndefinedException, IOException, SocialException {
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users", "me", "facebook", "unlink");
        HttpPost post = new HttpPost(url);
        post.setHeader("X-Kii-AppID", Kii.getAppId());
        post.setHeader("X-Kii-AppKey", Kii.getAppKey());
        KiiCloudEngine.setAuthBearer(post);
        // Unlike linking, this request sends no body or content type.
        KiiCloudEngine.httpRequest(post);
        KiiUser user = KiiUser.getCurrentUser();
        user.refresh();
        return user;
    }

	/**
	 * Logs in to Kii with a Facebook access token and sets the resulting user
	 * as the current user. This method must be called in background thread.
	 * 
	 * @param token
	 *            An access token or an access code.
	 * @param callback
	 *            Not used.
	 * @throws BadRequestException
	 *             If a request parameter is not valid.
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 * @throws IOException
	 * @throws SocialException
	 */
	private KiiUser logInWithFacebookToken(String token, KiiSocialCallBack callback)
			throws BadRequestException, ConflictException, ForbiddenException,
			NotFoundException, UnauthorizedException, UndefinedException,
			IOException, SocialException {

		ApiResponse response = null;
		try {
			response = sendFacebookToken(token);
		} catch (JSONException e) {
			// A JSONException here can only come from building the payload, so it is reported as a
			// bad token.
			throw new IllegalArgumentException("Token is invalid");
		}
		if (response == null) {
			throw new IllegalKiiBaseObjectFormatException("Response format is null");
		}
		KiiUser profile = null;
		try {
			profile = parseUser(response.body);
			// The current user is set only after refresh succeeds, so a failed refresh leaves the
			// previous current user in place.
			profile.refresh();
			KiiInternalUtil.setCurrentUser(profile);
			return profile;
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException("Response format is invalid");
		}
	}

	/**
	 * Logs in or links with Facebook, using the token from options or the
	 * Facebook login dialog when there is no valid session.
	 * 
	 * @param activity
	 *            Holds an instance of the activity for authentication.
	 * @param options
	 *            Permissions and an optional persisted access token.
	 * @param callback
	 *            KiiSocialCallBack. Used to notify results.
	 */
	private void authenticate(final Activity activity,
			final Bundle options, final KiiSocialCallBack callback, final KiiFacebookConnect.Type type) {
		String[] permissions = getPermissions(options);

		// Stored tokens are dropped before the session is restored. On success, only the token
		// that is then used gets stored again.
		clearTokens();
		restoreSession(options);

		// A valid restored or existing session skips the dialog and goes straight to the Kii
		// request.
		if (facebook.isSessionValid()) {
			if (type == Type.LOGIN) {
				logInWithToken(facebook.getAccessToken(), callback);
			} else {
				linkWithToken(facebook.getAccessToken(), callback);
			}
		} else {
			// The outcome then arrives through FacebookDialogListener, after the caller forwards
			// onActivityResult to respondAuthOnActivityResult.
			facebook.authorize(activity, permissions,
					new FacebookDialogListener(callback, type,
							activity.getApplicationContext()));
		}

	}

	/**
	 * Respond authentication at onActivityResult of caller activity
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void respondAuthOnActivityResult(int requestCode, int resultCode,
			Intent data) {
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Clears the stored tokens and unlinks the Facebook account from the
	 * current user.
	 * 
	 * @param activity
	 * @param callback
	 */
	private void clearAndUnlink(Activity activity, KiiSocialCallBack callback) {
		clearTokens();
		unlinkAsync(activity, callback);
	}

	private void unlinkAsync(final Activity activity, final KiiSocialCallBack callback) {
		Callable<KiiUser> performUnlink = new Callable<KiiUser>() {
			
			@Override
			public KiiUser call() throws AppException, SocialException, IOException {
				return performUnlink(activity, callback);
			}
		};
		
		Future<KiiUser> future = executor.submit(performUnlink);
		try {
			// This blocks the calling thread until the network task finishes, so the executor only
			// moves the work off this thread and does not make it asynchronous.
			KiiUser user = future.get();
			callback.onUnLinkCompleted(socialNetwork, user, null);
		} catch (InterruptedException e) {
			callback.onUnLinkCompleted(socialNetwork, null, e);
		} catch (ExecutionException e) {
			if (e.getCause() != null) {
				// This cast assumes the cause is an Exception. The callable declares only checked
				// exceptions, but an Error cause would throw ClassCastException here.
				Exception ex = (Exception) e.getCause();
				callback.onUnLinkCompleted(socialNetwork, null, ex);
			} else {
				callback.onUnLinkCompleted(socialNetwork, null, e);
			}
		}
	}
	
	private KiiUser performUnlink(Activity activity, final KiiSocialCallBack callback) throws BadRequestException, ConflictException, ForbiddenException, NotFoundException, UnauthorizedException, UndefinedException, IOException, SocialException {
		// The Facebook session is expired first and local state is cleared next, so a failure at
		// the Kii unlink step still leaves the user logged out of Facebook.
		expireFacebookSession();
		clearSession(activity);
		return unlinkFacebookAccount();
	}

	private void expireFacebookSession() throws FacebookError, IOException,
			SocialException {
		Bundle params = new Bundle();
		params.putString("method", "auth.expireSession");
		String response = facebook.request(params);
		// Any reply other than the literal string "true" counts as failure.
		if (!response.equals("true")) {
			throw new SocialException("Unlink Facebook request failed.", null);
		}
	}

	private void clearSession(Activity activity) {
		clearTokens();

		facebook.setAccessToken(null);
		// An expiry of 0 together with a null token is the "not logged in" state that unlink
		// checks for.
		facebook.setAccessExpires(0);

		CookieSyncManager cookieSyncManager = CookieSyncManager
				.createInstance(activity);
		// Removing every WebView cookie in the app also clears the Facebook login cookies, so the
		// next authorize shows the dialog again.
		CookieManager.getInstance().removeAllCookie();
		cookieSyncManager.sync();
	}

	private void logInWithToken(final String token,
			final KiiSocialCallBack callback) {
		Callable<KiiUser> getUser = new Callable<KiiUser>() {

			@Override
			public KiiUser call() throws AppException, SocialException,
					IOException {
				return logInWithFacebookToken(token, callback);
			}
		};

		Future<KiiUser> future = executor.submit(getUser);
		try {
			KiiUser user = future.get();
			callback.onLoginCompleted(socialNetwork, user, null);
			// The token is stored only after the callback has run, and only on success.
			storeAccessToken(token, facebook.getAccessExpires());
		} catch (InterruptedException e) {
			callback.onLoginCompleted(socialNetwork, null, e);
		} catch (ExecutionException e) {
			if (e.getCause() != null) {
			    Exception ex = (Exception) e.getCause();
			    callback.onLoginCompleted(socialNetwork, null, ex);
			} else {
                callback.onLoginCompleted(socialNetwork, null, e);
			}
		}
	}

	private void linkWithToken(final String token,
			final KiiSocialCallBack callback) {
		Callable<KiiUser> getUser = new Callable<KiiUser>() {

            @Override
            public KiiUser call() throws AppException, SocialException, IOException {
                return linkFacebookToken(token, callback);
            }
        };

        Future<KiiUser> future = executor.submit(getUser);
        try {
            KiiUser user = future.get();
            callback.onLinkCompleted(socialNetwork, user, null);
            storeAccessToken(token, facebook.getAccessExpires());
        } catch (InterruptedException e) {
            // A failed link reports the unchanged current user instead of null, unlike failed
            // login and unlink.
            callback.onLinkCompleted(socialNetwork, KiiUser.getCurrentUser(), e);
        } catch (ExecutionException e) {
            if (e.getCause() != null) {
                Exception ex = (Exception) e.getCause();
                callback.onLinkCompleted(socialNetwork, KiiUser.getCurrentUser(), ex);
            } else {
                callback.onLinkCompleted(socialNetwork, KiiUser.getCurrentUser(), e);
            }
        }
	}

	final KiiUser linkFacebookToken(String token, KiiSocialCallBack callback)
			throws BadRequestException, ConflictException, ForbiddenException,
			NotFoundException, UnauthorizedException, UndefinedException,
			IOException, SocialException {
		try {
			return linkFacebookAccount(token);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Token is invalid");
		}
	}
	
	private final void clearTokens() {
		tokenStore.remove(socialNetwork, TokenStore2.DataType.ACCESS_TOKEN);
		tokenStore.remove(socialNetwork, TokenStore2.DataType.ACCESS_EXPIRES);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return KiiFacebookConnect the instance
	 */
	public static KiiFacebookConnect getInstance() {
		return instance;
	}

	@Override
	public boolean isLinked() {
		return facebook.isSessionValid();
	}

	/**
	 * Returns the stored access token
	 * 
	 * @return String Access token
	 */
	@Override
	public String getAccessToken() {
		return tokenStore.get(socialNetwork, TokenStore2.DataType.ACCESS_TOKEN);
	}

	/**
	 * Returns the stored access token expiration time
	 * 
	 * @return long Access token expiration time, 0 if none is stored
	 */
	@Override
	public long getAccessExpires() {
		String expires = tokenStore.get(socialNetwork, TokenStore2.DataType.ACCESS_EXPIRES);
		if(TextUtils.isEmpty(expires)){
		    return 0;
		}
		// Long.valueOf throws NumberFormatException if the stored value is not numeric.
		return Long.valueOf(expires);
	}

	private static KiiUser parseUser(String body) throws JSONException {
		JSONObject response = new JSONObject(body);
		String userID = response.getString("id");
		String token = response.getString("access_token");
		// The new Kii access token is installed before the user is built, so the later refresh is
		// authorized as this user.
		KiiCloudEngine.updateAccessToken(token);
		Uri uri = Uri.parse(Utils.path("kiicloud://", "users", userID));
		return KiiUser.createByUri(uri);
	}

	private static String[] getPermissions(Bundle options) {
		String[] permissions = (options == null) ? null : options
				.getStringArray(KiiFacebookConnect.FACEBOOK_PERMISSIONS);
		// Missing permissions become an empty array, so authorize never receives null.
		return permissions == null ? new String[0] : permissions;
	}

	private static ApiResponse sendFacebookToken(String token)
			throws BadRequestException, ConflictException, ForbiddenException,
			NotFoundException, UnauthorizedException, UndefinedException,
			IOException, SocialException, JSONException {

		JSONObject payload = new JSONObject();
		payload.put("accessToken", token);

		String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "integration", "facebook");
		HttpPost post = new HttpPost(url);
		post.setHeader("X-Kii-AppID", Kii.getAppId());
		post.setHeader("X-Kii-AppKey", Kii.getAppKey());
		post.setHeader("content-type",
				"application/vnd.kii.AuthTokenFacebookRequest+json");
		StringEntity entity = new StringEntity(payload.toString(),
		"UTF-8");
		post.setEntity(entity);

		// This request has no auth bearer, because it is the login that obtains one.
		return KiiCloudEngine.httpRequest(post);
	}

	private void restoreSession(Bundle options) {
		if (options != null) {
			String token = options.getString(ACCESS_TOKEN);
			String expires = options.getString(ACCESS_EXPIRES);
			// Empty values leave the client's current token and expiry unchanged rather than
			// clearing them.
			if (!TextUtils.isEmpty(token)) {
				facebook.setAccessToken(token);
			}
			if (!TextUtils.isEmpty(expires)) {
				// A non-numeric expires string throws NumberFormatException from authenticate.
				facebook.setAccessExpires(Long.parseLong(expires));
			}
		}
	}

	private void storeAccessToken(String token, long expires) {
		tokenStore.set(socialNetwork, TokenStore2.DataType.ACCESS_TOKEN, token);
		tokenStore.set(socialNetwork, TokenStore2.DataType.ACCESS_EXPIRES,
				String.valueOf(expires));
	}
	
	private static void notifyError(KiiSocialCallBack callback, Exception e, KiiFacebookConnect.Type type) {
        if (type == Type.LOGIN) {
            callback.onLoginCompleted(socialNetwork, null, e);
        } else {
            callback.onLinkCompleted(socialNetwork, KiiUser.getCurrentUser(), e);
        }
    }

	class FacebookDialogListener implements FacebookClient.DialogListener {
		// Member variables
		KiiSocialCallBack callback = null;
		KiiFacebookConnect.Type type = null;
		Context context = null;

		// Constructor

		FacebookDialogListener(KiiSocialCallBack callback,
				KiiFacebookConnect.Type type, Context context) {
			this.callback = callback;
			this.type = type;
			this.context = context;
		}

		@Override
		public void onCancel() {
			Exception e = new DialogInteractionException("Cancelled", null, null);
			notifyError(callback, e, type);
		}

		@Override
		public void onComplete(Bundle values) {
			final String token = KiiFacebookConnect.this.facebook.getAccessToken();
			final long expires = KiiFacebookConnect.this.facebook.getAccessExpires();
			if (type == Type.LOGIN) {
				logInWithToken(token, callback);
			} else {
				linkWithToken(token, callback);
			}
			// Both login and link already store the token on success, so this stores it again and
			// also stores it after a failure.
			storeAccessToken(token, expires);
		}

		@Override
		public void onError(DialogError e) {
			Exception exception = new DialogInteractionException(null, e, null);
			notifyError(callback, exception, type);
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Exception exception = new SocialRemoteException(e.getMessage(), e);
			notifyError(callback, exception, type);
		}

	}
	
}
