package com.brivelor.cloud.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.brivelor.cloud.async.task.CallbackTask;
import com.brivelor.cloud.async.task.TaskResult;
import com.brivelor.cloud.async.task.TaskScheduler;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kii App User class.<BR>
 */
public final class KiiUser extends KiiBaseObject implements KiiScope, KiiSubject {

	/**
	 * ReservedFieldNames
	 */
	private static HashSet<String> reservedFieldNames = new HashSet<String>();
	static {
		// reserved field
		reservedFieldNames.add("userID");
		reservedFieldNames.add("country");
		reservedFieldNames.add("loginName");
		reservedFieldNames.add("phoneNumber");
		reservedFieldNames.add("emailAddress");
		reservedFieldNames.add("displayName");
		reservedFieldNames.add("internalUserID");
		reservedFieldNames.add("phoneNumberVerified");
		reservedFieldNames.add("emailAddressVerified");
	}
	
	private String userId = null;

	private KiiUser() {
		// The reserved names go to the base class so that these user fields are told apart from
		// custom ones.
		super(reservedFieldNames);
	}

	private static String userIdFromUri(Uri uri) {
		if (uri == null) {
			throw new IllegalArgumentException("Input uri is null");
		}
		String scheme = uri.getScheme();
		List<String> segs = uri.getPathSegments();
		if (!"kiicloud".equals(scheme)) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		if (!"users".equals(uri.getAuthority())) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		if (segs.size() != 1) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		return segs.get(0);
	}

	/**
	 * log in by the identifier and password.<BR>
	 * 
	 */
	private static void authenticate(KiiUser user, String loginName, String password)
	        throws IOException, BadRequestException, UnauthorizedException, ForbiddenException,
		        ConflictException, NotFoundException, UndefinedException {

		Utils.checkInitialize(false);
		// Any signed-in user is logged out before the identifier and password are checked. A call
		// that then fails validation or the request still leaves nobody signed in.
		if (getCurrentUser() != null) {
			logOut();
		}

		if (!isValidIdentifier(loginName)) {
			throw new IllegalArgumentException("User identifier is invalid :" + loginName);
		}
		if (!isValidPassword(password)) {
			throw new IllegalArgumentException("Invalid password format:" + password);
		}

		String uri = Utils.path(Kii.getBaseURL(), "oauth2", "token");
		HttpPost httpPost = new HttpPost(uri);
		httpPost.setHeader("X-Kii-AppID", Kii.getAppId());
		httpPost.setHeader("X-Kii-AppKey", Kii.getAppKey());

		JSONObject json = new JSONObject();
		try {
			json.put("username", loginName);
			json.put("password", password);
		} catch (JSONException e) {
			throw new IllegalArgumentException("The current user data has problem");
		}
		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		entity.setContentType("application/vnd.kii.OauthTokenRequest+json");
		httpPost.setEntity(entity);

		ApiResponse response = null;
		try {
			response = KiiCloudEngine.httpRequest(httpPost);
			JSONObject jsonResult = new JSONObject(response.body);
			String accessToken = jsonResult.getString("access_token");
			String id = jsonResult.getString("id");
			
			// The token is stored before the user is made current and refreshed, because refresh()
			// sends the bearer token held by KiiCloudEngine. With the steps reversed, refresh
			// would go out with the old token or none.
			KiiCloudEngine.updateAccessToken(accessToken);
			user.userId = id;
			// The user becomes current before refresh(). If refresh throws, the session stays
			// signed in with the new token, and this object has its id but not the fields fetched
			// from the server.
			Kii.getInstance().setCurrentUser(user);
			// Reads every field of the just-signed-in user from the server. The id from the token
			// response is already in userId, so getUserId() does not depend on fields here.
			user.refresh();
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		} 

	}

	/**
	 * Makes an object holding only an id and no fields. getters return null until refresh() fills
	 * them.
	 */
	static KiiUser createWithUserId(String userId) {
		KiiUser user = new KiiUser();
		user.userId = userId;
		return user;
	}

	/**
	 * This is an asynchronous method to change email address for specified
	 * user. <BR>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @param callback
	 *            The callback that would be called when the processing is
	 *            completed.
	 * @param email
	 *            The Email address of current KiiUser
	 * @return The task identifier of the processing
	 */
	public static int changeEmail(final KiiUserCallBack callback, final String email) {

		// Each asynchronous wrapper runs the synchronous method on the scheduler. It catches every
		// exception into tr.error so nothing escapes the worker, and the callback decides from
		// error whether the call succeeded.
		return TaskScheduler.schedule(new CallbackTask(8, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				try {
					// The receiving method is static, so this always changes the signed-in user's
					// address.
					KiiUser.changeEmail(email);
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * This is a synchronous method to change email address for specified user.<BR>
	 * 
	 * @param email
	 *            The Email address of current KiiUser
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public static void changeEmail(String email) throws IOException, BadRequestException,
			UnauthorizedException, ForbiddenException, ConflictException, NotFoundException,
			UndefinedException {

		// Requires a signed-in user, since the request is sent with the current access token.
		Utils.checkInitialize(true);

		// A null or empty address gets its own message before the format check.
		if (TextUtils.isEmpty(email)) {
			throw new IllegalArgumentException("Email cannot be empty");
		}
		if (!isValidEmail(email)) {
			throw new IllegalArgumentException("Invalid Email format:" + email);
		}

		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
		        "users", "me", "email-address");
		HttpPut httpPut = new HttpPut(uri);
		httpPut.setHeader("Authorization", "Bearer "
		        + KiiCloudEngine.getAccessToken());
		httpPut.setHeader("X-Kii-AppID", Kii.getAppId());
		httpPut.setHeader("X-Kii-AppKey", Kii.getAppKey());

		JSONObject json = new JSONObject();
		try {
			json.put("emailAddress", email);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Invalid Email format:");
		}
		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		entity.setContentType("application/vnd.kii.EmailAddressModificationRequest+json");
		httpPut.setEntity(entity);

		KiiCloudEngine.httpRequest(httpPut);
		// The new address goes into the current user's local fields only after httpRequest
		// returns. The static method always acts on the signed-in user ("users/me"), never on a
		// chosen instance.
		getCurrentUser().putString("emailAddress", email);
	}

	/**
	 * This is an asynchronous method to change phone number for specified user.
	 * <BR>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * <p>
 	 * When the callback is called, the passed exception is one of the following.
 	 * </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @param callback
	 *            The callback that would be called when the processing is
	 *            completed.
	 * @param phone
	 *            The phone number of current KiiUser
	 * @return The task identifier of the processing
	 */
	public static int changePhone(final KiiUserCallBack callback, final String phone) {

		return TaskScheduler.schedule(new CallbackTask(9, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				try {
					KiiUser.changePhone(phone);
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * This is a synchronous method to change phone number for specified user.<BR>
	 * 
	 * @param phone
	 *            The phone number of current KiiUser
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public static void changePhone(String phone) throws IOException, BadRequestException,
			UnauthorizedException, ForbiddenException, ConflictException, NotFoundException,
			UndefinedException {

		// Requires a signed-in user, like changeEmail.
		Utils.checkInitialize(true);

		if (TextUtils.isEmpty(phone)) {
			throw new IllegalArgumentException("Phone cannot be empty");
		}
		if (!isValidPhone(phone)) {
			throw new IllegalArgumentException("Invalid Phone format:" + phone);
		}

		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
		        "users", "me", "phone-number");
		HttpPut httpPut = new HttpPut(uri);
		httpPut.setHeader("Authorization", "Bearer "
		        + KiiCloudEngine.getAccessToken());
		httpPut.setHeader("X-Kii-AppID", Kii.getAppId());
		httpPut.setHeader("X-Kii-AppKey", Kii.getAppKey());

		JSONObject json = new JSONObject();
		try {
			json.put("phoneNumber", phone);
			Log.v(KiiUser.class.getSimpleName(), "request body: " + json.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException("Invalid Phone format:");
		}
		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		entity.setContentType("application/vnd.kii.PhoneNumberModificationRequest+json");
		httpPut.setEntity(entity);

		KiiCloudEngine.httpRequest(httpPut);
		// As with changeEmail, the local copy of the current user changes only once the request
		// has returned.
		getCurrentUser().putString("phoneNumber", phone);
	}

	/**
	 * Returns a Kii user object for the URI specified by the string.<BR>
	 * 
	 * @param uri
	 *            The URI of KiiUser
	 * @return The Kii User corresponding to URI.
	 */
	public static KiiUser createByUri(Uri uri) {
		// Rejects a null or badly formed URI with IllegalArgumentException, before any object is
		// made.
		return createWithUserId(userIdFromUri(uri));
	}

	/**
	 * Creates a new KiiUser with specified username and email address. <BR>
	 * <p>
	 * This method just creates the user object in memory. <BR>
	 * 
	 * @param username
	 *            The username for the KiiUser to be created
	 * @param email
	 *            The email address for the KiiUser to be created
	 * @return A new KiiUser with specified loginName and email address.
	 */
	public static KiiUser createWithEmail(String username, String email) {
		// The username is checked first, then the email. Either failure throws, and the object
		// made in between is discarded.
		if (!isValidUserName(username)) {
			throw new IllegalArgumentException("Invalid username format:" + username);
		}
		KiiUser user = new KiiUser();
		if (!isValidEmail(email)) {
			throw new IllegalArgumentException("Invalid Email format:" + email);
		}
		user.putString("loginName", username);
		user.putString("emailAddress", email);
		return user;

	}

	/**
	 * Creates a new KiiUser with specified username and phone number.<BR>
	 * <p>
	 * This method just creates the user object in memory. <br>
	 * 
	 * @param username
	 *            The username for the KiiUser to be created
	 * @param phone
	 *            The Phone number for the KiiUser to be created
	 * @return A new KiiUser with specified loginName and phone number.
	 */
	public static KiiUser createWithPhone(String username, String phone) {
		// Same order as createWithEmail: username first, then phone.
		if (!isValidUserName(username)) {
			throw new IllegalArgumentException("Invalid username format:" + username);
		}
		KiiUser user = new KiiUser();
		if (!isValidPhone(phone)) {
			throw new IllegalArgumentException("Invalid Phone format:" + phone);
		}
		user.putString("loginName", username);
		user.putString("phoneNumber", phone);
		return user;

	}

	/**
	 * Creates a new KiiUser with specified username.<BR>
	 * <p>
	 * This method just creates the user object in memory. <br>
	 * 
	 * @param username
	 *            The username for the KiiUser to be created
	 * @return A new KiiUser with specified loginName.
	 */
	public static KiiUser createWithUsername(String username) {
		if (!isValidUserName(username)) {
			throw new IllegalArgumentException("Invalid username format:" + username);
		}
		KiiUser user = new KiiUser();
		user.putString("loginName", username);
		return user;
	}

	/**
	 * Checks if the identifier is a valid username, phone number or email.<BR>
	 * 
	 * @param userIdentifier
	 *            The string to be checked.
	 * @return If it is valid(true), returns true, otherwise false.
	 */
	private static boolean isValidIdentifier(String userIdentifier) {
		// True if the value passes any one of the three formats. Login accepts a username, a phone
		// number or an email in the same parameter.
		return isValidUserName(userIdentifier) || isValidPhone(userIdentifier)
		        || isValidEmail(userIdentifier);
	}

	/**
	 * Return KiiUser who is currently logged in. <BR>
	 * 
	 * @return current logged KiiUser
	 */
	public static KiiUser getCurrentUser() {
		// Needs the SDK to be initialised but not a signed-in user. It returns null when nobody is
		// logged in.
		Utils.checkInitialize(false);
		return Kii.getCurrentUser();
	}

	/**
	 * Returns whether current user is logged in.<BR>
	 * 
	 * @return Whether current user is logged in.
	 */
	public static boolean isLoggedIn() {
		Utils.checkInitialize(false);
		return Kii.isUserSignedIn();
	}

	/**
	 * Check Specified country name is valid or not. <BR>
	 * 
	 * @param country
	 *            The string of country name
	 * @return If it is valid(true), returns true, otherwise false.
	 */
	public static boolean isValidCountry(String country) {
		// The empty check runs first, so a null or empty value returns false without reaching the
		// validator.
		return !TextUtils.isEmpty(country) && Utils.validateCountry(country);
	}

	/**
	 * Check Specified displayName is valid or not. <BR>
	 * 
	 * @param displayName
	 *            Display name of the user.<BR>
	 * @return If it is valid(true), returns true, otherwise false.
	 */
	public static boolean isValidDisplayName(String displayName) {
		return !TextUtils.isEmpty(displayName) && Utils.validateDisplayname(displayName);
	}

	/**
	 * Check specified KiiUser email address is valid or not.<BR>
	 * E-mail address of the user. <BR>
	 * 
	 * @param email
	 *            E-mail address of the user. Format: string
	 * @return If it is valid(true), returns true, otherwise false.
	 */
	public static boolean isValidEmail(String email) {
		// Null or empty returns false before format validation.
		return !TextUtils.isEmpty(email)
				&& Utils.validateEmail(email);
	}

	/**
	 * Check whether specified password is valid or not.<BR>
	 * 
	 * @param password
	 *            Password of the user to be checked
	 * @return If it is valid(true), returns true, otherwise false.
	 */
	public static boolean isValidPassword(String password) {
		// Null or empty passwords are invalid regardless of the validator.
		return !TextUtils.isEmpty(password) && Utils.validatePassword(password);
	}

	/**
	 * Check specified Phone number is valid or not.<BR>
	 * 
	 * @param phoneNumber
	 *            The target number to be checked
	 * @return If it is valid(true), returns true, otherwise false.
	 */
	public static boolean isValidPhone(String phoneNumber) {
		// Null or empty returns false before the format check.
		return !TextUtils.isEmpty(phoneNumber) && Utils.validatePhoneNumber(phoneNumber);
	}

	/**
	 * Returns whether loginName is valid or not.<BR>
	 * 
	 * @param loginName
	 *            String of username
	 * @return If it is valid(true), returns true, otherwise false.
	 */
	public static boolean isValidUserName(String loginName) {
		// Null or empty returns false before the format check.
		return !TextUtils.isEmpty(loginName) && Utils.validateUsername(loginName);
	}

	/**
	 * This is an asynchronous method to logIn a specified KiiUser.<BR>
	 * <p>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * </p>
	 * 
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * 
	 * @param callback
	 *            The callback that gets called when the logIn processing has
	 *            done
	 * @param loginName
	 *            Username or email or phone
	 * @param password
	 *            Password of the user
	 * @return The task identifier of the processing
	 */
	public static int logIn(final KiiUserCallBack callback, final String loginName,
	        final String password) {

		return TaskScheduler.schedule(new CallbackTask(0, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				try {
					// On success the logged-in user becomes the result. On failure the result
					// stays unset and only error is filled.
					tr.result = KiiUser.logIn(loginName, password);
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * This is a synchronous method to logIn a specified KiiUser.<BR>
	 * <p>
	 * Returns the logged-in KiiUser object. <BR>
	 * </p>
	 * 
	 * 
	 * <p>
	 * When this method throws an exception, it is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * 
	 * @param loginName
	 *            Username or email or phone
	 * @param password
	 *            Password of the user
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public static KiiUser logIn(final String loginName, final String password) throws IOException,
	        BadRequestException, UnauthorizedException, ForbiddenException, ConflictException,
	        NotFoundException, UndefinedException {

		KiiUser user = new KiiUser();
		authenticate(user, loginName, password);
		return user;
	}

	/**
	 * This is a synchronous method to logOut the current KiiUser.<BR>
	 */
	public static void logOut() {
		Utils.checkInitialize(false);
		// Only local session state is cleared here; no request is sent.
		Kii.clearCurrentUser();
	}

	/**
	 * When an access token for a user is provided, this method can be used to
	 * sign the user in to Kii Cloud without submitting the username and
	 * password. <BR>
	 * This is an asynchronous method to login using the token of the specified
	 * Kii User.
	 * <p>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * </p>
	 * 
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * 
	 * @param callback
	 *            The callback that gets called when the method has done
	 * @param accessToken
	 *            The access token
	 * @return The task identifier of the processing
	 */
	public static int loginWithToken(final KiiUserCallBack callback, final String accessToken) {

		return TaskScheduler.schedule(new CallbackTask(0, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				try {
					// Like logIn, the result is the newly current user, or unset on failure.
					tr.result = KiiUser.loginWithToken(accessToken);
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * When an access token for a user is provided, this method can be used to
	 * sign the user in to Kii Cloud without submitting the username and
	 * password. <BR>
	 * This is a synchronous method to login using the token of the specified
	 * Kii User.
	 * <p>
	 * When this method throws an exception, it is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * 
	 * @param accessToken
	 *            The access token
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public static KiiUser loginWithToken(final String accessToken) throws IOException,
	        BadRequestException, UnauthorizedException, ForbiddenException, ConflictException,
	        NotFoundException, UndefinedException {

		if (TextUtils.isEmpty(accessToken)) {
			throw new IllegalArgumentException("Specified token is null/empty");
		}
		// Any current session is dropped before the token is tried. If the token request then
		// fails, nobody is signed in.
		if (getCurrentUser() != null) {
			logOut();
		}

		Utils.checkInitialize(false);
		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
		        "users", "me");
		HttpGet httpGet = new HttpGet(uri);
		httpGet.setHeader("Authorization", "Bearer " + accessToken);
		httpGet.setHeader("X-Kii-AppID", Kii.getAppId());
		httpGet.setHeader("X-Kii-AppKey", Kii.getAppKey());

		// The token is checked by fetching "users/me" with it. It is stored in KiiCloudEngine only
		// after the response parses and holds a userID, so a rejected or malformed reply never
		// installs it.
		ApiResponse response = KiiCloudEngine.httpRequest(httpGet);
		try {
			JSONObject json = new JSONObject(response.body);
			KiiUser user = new KiiUser();
			String userId = json.getString("userID");

			KiiCloudEngine.updateAccessToken(accessToken);
			user.userId = userId;
			// The response body becomes fields unchanged. Username, email, verification flags and
			// so on are read from it directly, without a further refresh.
			user.fields = json;
			Kii.getInstance().setCurrentUser(user);
			return user;
		} catch (JSONException e) {
			Log.d(KiiUser.class.getSimpleName(), e.getMessage());
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

	}

	/**
	 * This method requests resending the verification e-mail to the user's e-mail
	 * address.<BR>
	 * This is an asynchronous method to resend verification email of the
	 * current Kii User.<BR>
	 * <p>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * </p>
	 * 
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * 
	 * @param callback
	 *            The callback that gets called when the method has done
	 * @return The task identifier of the processing
	 */
	public static int requestResendEmailVerification(final KiiUserCallBack callback) {

		return TaskScheduler.schedule(new CallbackTask(11, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				try {
					KiiUser.requestResendEmailVerification();
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * This method requests resending the verification e-mail to the user's e-mail
	 * address.<BR>
	 * This is a synchronous method to resend verification email of the
	 * current Kii User.<BR>
	 * 
	 * <p>
	 * When this method throws an exception, it is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * 
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public static void requestResendEmailVerification() throws IOException, BadRequestException,
	        UnauthorizedException, ForbiddenException, ConflictException, NotFoundException,
	        UndefinedException {
		// Requires a signed-in user. The bearer token is added by the engine helper.
		Utils.checkInitialize(true);

		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
		        "users", "me", "email-address",
		        "resend-verification");
		HttpPost httpPost = new HttpPost(uri);
		KiiCloudEngine.setAuthBearer(httpPost);
		httpPost.setHeader("X-Kii-AppID", Kii.getAppId());
		httpPost.setHeader("X-Kii-AppKey", Kii.getAppKey());

		KiiCloudEngine.httpRequest(httpPost);
	}

	/**
	 * This method requests resending the verification code to the user's phone
	 * number.<BR>
	 * This is an asynchronous method to resend verification code of the
	 * current Kii User.<BR>
	 * <p>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * </p>
	 * 
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * 
	 * @param callback
	 *            The callback that gets called when the method has done
	 * @return The task identifier of the processing
	 */
	public static int requestResendPhoneVerificationCode(final KiiUserCallBack callback) {

		return TaskScheduler.schedule(new CallbackTask(10, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				try {
					KiiUser.requestResendPhoneVerificationCode();
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * This method requests resending the verification code to the user's phone
	 * number.<BR>
	 * This is a synchronous method to resend verification code of the
	 * current Kii User.<BR>
	 * 
	 * <p>
	 * When this method throws an exception, it is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public static void requestResendPhoneVerificationCode() throws IOException,
	        BadRequestException, UnauthorizedException, ForbiddenException, ConflictException,
	        NotFoundException, UndefinedException {
		// Requires a signed-in user, whose token goes in the authorization header.
		Utils.checkInitialize(true);

		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
		        "users", "me", "phone-number", "resend-verification");
		HttpPost httpPost = new HttpPost(uri);
		httpPost.setHeader("authorization", "Bearer " + KiiCloudEngine.getAccessToken());
		httpPost.setHeader("X-Kii-AppID", Kii.getAppId());
		httpPost.setHeader("X-Kii-AppKey", Kii.getAppKey());

		KiiCloudEngine.httpRequest(httpPost);
	}

	/**
	 * This is an asynchronous method to request resetting a password. <BR>
	 * <p>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * </p>
	 * 
	 * 
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * 
	 * @param callback
	 *            The callback that gets called when the method has done
	 * @param identifier
	 *            Email or phone number
	 * @return The task identifier of the processing
	 */
	public static int resetPassword(final KiiUserCallBack callback, final String identifier) {

		return TaskScheduler.schedule(new CallbackTask(6, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				try {
					KiiUser.resetPassword(identifier);
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * This is a synchronous method to request resetting a password. <BR>
	 * 
	 * <p>
	 * When this method throws an exception, it is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @param identifier
	 *            Email or phone number.
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public static void resetPassword(final String identifier) throws IOException,
	        BadRequestException, UnauthorizedException, ForbiddenException, ConflictException,
	        NotFoundException, UndefinedException {
		// Needs no signed-in user, and sends no Authorization header, since a password reset is
		// requested by someone who cannot log in.
		Utils.checkInitialize(false);
		String identifierType = null;
		// Email is tried before phone, so a string that passes both checks is sent as EMAIL.
		if (isValidEmail(identifier)) {
			identifierType = "EMAIL";
		} else if (isValidPhone(identifier)) {
			identifierType = "PHONE";
		} else {
			throw new IllegalArgumentException("identifier is not valid email or phone number: "
			        + identifier);
		}
		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
		        "users", identifierType + ":" + identifier, "password",
		        "request-reset");
		HttpPost httpPost = new HttpPost(uri);
		httpPost.setHeader("X-Kii-AppID", Kii.getAppId());
		httpPost.setHeader("X-Kii-AppKey", Kii.getAppKey());

		KiiCloudEngine.httpRequest(httpPost);
	}

	/**
	 * 
	 * @return the user id of this user
	 */
	protected String getUserId() {
		// The id is read from fields only while userId is null, and then cached. Replacing fields
		// later (refresh, register) does not change an id that is already cached.
		if (userId == null) {
			userId = fields.optString("userID", null);
		}
		return userId;
	}

	/**
	 * Return the user scoped bucket with specified name. <BR>
	 * This method just returns a bucket object in memory. <BR>
	 * 
	 * @param name
	 *            The name of buckets
	 * @return This target bucket instance in memory.
	 */
	public KiiBucket bucket(String name) {
		// No request is made. The bucket exists only in memory until it is used.
		return new KiiBucket(this, name);
	}

	/**
	 * This is an asynchronous method to change the password of the specified
	 * Kii User. <BR>
	 * <p>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * </p>
	 * 
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @param callback
	 *            The callback that gets called when the method has done
	 * @param newPassword
	 *            New password
	 * @param oldPassword
	 *            Old password
	 * @return The task identifier of the processing
	 */
	public int changePassword(final KiiUserCallBack callback, final String newPassword,
	        final String oldPassword) {
		// The instance is captured so the background task calls the instance method, not a static
		// overload.
		final KiiUser user = this;
		return TaskScheduler.schedule(new CallbackTask(2, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				try {
					user.changePassword(newPassword, oldPassword);
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * This is a synchronous method to change the password of the specified Kii
	 * User. <BR>
	 * 
	 * <p>
	 * When this method throws an exception, it is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @param newPassword
	 *            New password
	 * @param oldPassword
	 *            Old password
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public void changePassword(String newPassword, String oldPassword) throws IOException,
	        BadRequestException, UnauthorizedException, ForbiddenException, ConflictException,
	        NotFoundException, UndefinedException {
		Utils.checkInitialize(true);

		// Both passwords must pass the same format check before any request. A blank or badly
		// formed old password never reaches the server.
		if (!isValidPassword(newPassword)) {
			throw new IllegalArgumentException("Invalid password format for new:" + newPassword);
		}
		if (!isValidPassword(oldPassword)) {
			throw new IllegalArgumentException("Invalid password format for old:" + oldPassword);
		}

		// Without an id the owner check cannot run, so unregistered objects are rejected before
		// any request.
		String uid = getUserId();
		if (TextUtils.isEmpty(uid)) {
			throw new IllegalStateException(
			        "Object doesn't exist in the cloud, missing unique identifier.");
		}
		// Only the signed-in user may change their own password. The request targets "users/me",
		// so another user's object would otherwise change the signed-in user's password.
		if (!Kii.getCurrentUser().getUserId().equals(uid)) {
			throw new IllegalStateException("Cannot update password except owner");
		}
		JSONObject json = new JSONObject();

		try {
			json.put("newPassword", newPassword);
			json.put("oldPassword", oldPassword);
		} catch (JSONException e) {
		}

		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
		        "users", "me", "password");

		HttpPut httpPut = new HttpPut(uri);
		httpPut.setHeader("Authorization", "Bearer "
		        + KiiCloudEngine.getAccessToken());
		httpPut.setHeader("X-Kii-AppID", Kii.getAppId());
		httpPut.setHeader("X-Kii-AppKey", Kii.getAppKey());
		// The user id is also sent as a header alongside the "users/me" path.
		httpPut.setHeader("userID", uid);

		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		entity.setContentType("application/vnd.kii.ChangePasswordRequest+json");
		httpPut.setEntity(entity);

		KiiCloudEngine.httpRequest(httpPut);
	}

	/**
	 * This is an asynchronous method to delete the specified user.<BR>
	 * <p>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * </p>
	 * 
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @param callback
	 *            The callback that gets called when the method has done
	 * @return The task identifier of the processing
	 */
	public int delete(final KiiUserCallBack callback) {
		final KiiUser user = this;
		return TaskScheduler.schedule(new CallbackTask(4, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				try {
					// On success the callback gets no result object. This instance has by then
					// lost its id and fields.
					user.delete();
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * This is a synchronous method to delete the specified user.<BR>
	 * 
	 * <p>
	 * When this method throws an exception, it is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public void delete() throws IOException, BadRequestException, UnauthorizedException,
	        ForbiddenException, ConflictException, NotFoundException, UndefinedException {
		// A signed-in user is required, because the request carries the current token.
		Utils.checkInitialize(true);
		String uid = getUserId();
		if (TextUtils.isEmpty(uid)) {
			throw new IllegalStateException("User does not exist in the cloud.");
		}

		// Decided before the request, so the current-user session is cleared only when the deleted
		// account is the signed-in one. A user must be signed in, because getCurrentUser() is
		// dereferenced here.
		boolean isCurrentUser = getCurrentUser().getUserId().equals(uid);

		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
		        "users", uid);
		HttpDelete httpDelete = new HttpDelete(uri);
		httpDelete.setHeader("Authorization", "Bearer "
		        + KiiCloudEngine.getAccessToken());
		httpDelete.setHeader("X-Kii-AppID", Kii.getAppId());
		httpDelete.setHeader("X-Kii-AppKey", Kii.getAppKey());
		// The id goes both in the path and in a header. The path uses this object's id, so
		// deleting another user depends on what the server allows that token.
		httpDelete.setHeader("userID", uid);

		KiiCloudEngine.httpRequest(httpDelete);
		// Reached only when httpRequest returns. If the request throws, the session, id and fields
		// all stay as they were.
		if (isCurrentUser) {
			Kii.clearCurrentUser();
		}
		// Clearing both the cached id and the fields makes later getUserId() return null. After
		// deletion, delete, refresh, memberOfGroups and fileBucket throw IllegalStateException
		// instead of sending a request.
		userId = null;
		fields = new JSONObject();
	}

	/**
	 * Returns a file bucket with the given name for this user, who must be
	 * the currently logged-in user.
	 * 
	 * @param name
	 *            the bucket's name.
	 * @return The associated KiiFileBucket object.
	 */
	public KiiFileBucket fileBucket(String name) {
		Utils.checkInitialize(true);
		String uid = getUserId();
		if (TextUtils.isEmpty(uid)) {
			throw new IllegalStateException("User does not exist in the cloud.");
		}
		// The id is compared in this order so the check stays on this object's id, which is
		// already known to be non-empty. A user must be signed in for getCurrentUser() to return
		// an object.
		if (!uid.equals(getCurrentUser().getUserId())) {
			throw new IllegalStateException(getUsername() + " is not currently logged-in.");
		}
		// The bucket is built from its name alone, so it belongs to whoever is signed in. That is
		// why the owner check above is required.
		return new KiiFileBucket(name);
	}

	/**
	 * @return Returns the current access token.
	 * */
	public String getAccessToken() {
		// This returns the engine's single stored token, whichever KiiUser instance it is called
		// on.
		return KiiCloudEngine.getAccessToken();
	}

	/**
	 * @return user's country.
	 */
	public String getCountry() {
		return getString("country", null);
	}

	/**
	 * @return user's displayName.
	 */
	public String getDisplayname() {
		// Returns null when the field is missing, never an empty string.
		return getString("displayName", null);
	}

	/**
	 * @return user's email address
	 */
	public String getEmail() {
		return getString("emailAddress", null);
	}

	/**
	 * @return user's phone number
	 */
	public String getPhone() {
		return getString("phoneNumber", null);
	}

	/**
	 * @return user's username
	 */
	public String getUsername() {
		// Read straight from fields. It is null until the object has a loginName, for instance one
		// made by createByUri.
		return fields.optString("loginName", null);
	}

	/**
	 * @return user's email verified status
	 */
	public boolean isEmailVerified() {
		// A missing flag counts as not verified. Objects created locally report false until
		// refreshed or verified.
		return fields.optBoolean("emailAddressVerified", false);
	}

	/**
	 * @return user's phone verified status
	 */
	public boolean isPhoneVerified() {
		// False when absent. verifyPhone sets it to true locally after success.
		return fields.optBoolean("phoneNumberVerified", false);
	}
	
	/**
     * This is an asynchronous method to return KiiGroup objects the user 
     * is a member of.<BR>
     * <p>
     * The callback receives this user and the list of groups.
     * <p>
     * To control the processing, the caller gets a task identifier that can be
     * used to determine the state of the execution.<BR>
     * The control can be canceled by the returned task identifier. <BR>
     * <p>
     * When the callback is called, the passed exception is one of the following.
     * </p>
     * {@link UnsupportedEncodingException}<br>
     * {@link ClientProtocolException} <br>
     * {@link IOException}<br>
     * {@link BadRequestException} <br>
     * {@link UnauthorizedException} <br>
     * {@link ForbiddenException} <br>
     * {@link ConflictException} <br>
     * {@link NotFoundException} <br>
     * {@link UndefinedException} <br>
     * 
     * @param callback 
     *            The callback that would be called when the processing is completed.
     * @return   The task identifier of the processing.
     */
    public int memberOfGroups(final KiiUserCallBack callback) {
        final KiiUser user = this;       
        return TaskScheduler.schedule(new CallbackTask(12, callback) { 
            @Override
            public TaskResult executeTask() {
                TaskResult tr = new TaskResult();
                // The result is set before the call, so the callback receives this user even when
                // the lookup fails and error is set.
                tr.result = user;
                try {
                    // Groups are passed in their own slot, and the user stays in result.
                    tr.groups = user.memberOfGroups();
                } catch (Exception e) {
                    tr.error = e;
                }
                return tr;
            }
        });
    }
	
	/**
     * This is a synchronous method to return KiiGroup objects the user 
     * is a member of.<BR>
     * 
     * @return   The list of KiiGroup objects user belong to.
     * @throws IOException 
     * @throws ConflictException 
     * @throws ForbiddenException 
     * @throws UnauthorizedException 
     * @throws BadRequestException 
     * @throws UndefinedException
     * @throws NotFoundException
     */
    public List<KiiGroup> memberOfGroups() throws IOException, BadRequestException, UnauthorizedException, ForbiddenException, ConflictException, NotFoundException, UndefinedException {
        // Requires a signed-in user for the bearer token, and an id on this object to list its
        // groups.
        Utils.checkInitialize(true);
        String uid = getUserId();
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalStateException("User does not exist in the cloud.");
        }
        List<KiiGroup> groups = new ArrayList<KiiGroup>();        
        // The membership filter is appended as a query string to the groups path.
        String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), 
        		"groups") + "?is_member=" + uid;
        HttpGet httpGet = new HttpGet(uri);
        KiiCloudEngine.setAuthBearer(httpGet);     
        httpGet.setHeader("X-Kii-AppID", Kii.getAppId());
        httpGet.setHeader("X-Kii-AppKey", Kii.getAppKey());
        httpGet.setHeader("accept", "application/vnd.kii.GroupsRetrievalResponse+json");
        
        ApiResponse res = KiiCloudEngine.httpRequest(httpGet);  
        
        try {
            JSONObject json = new JSONObject(res.body);
            JSONArray groupsJson = json.getJSONArray("groups");
            // An empty "groups" array yields an empty list. A missing "groups" key throws
            // JSONException and is reported as a format error carrying the raw body.
            if (groupsJson != null && groupsJson.length() > 0) {
                for (int i = 0; i < groupsJson.length(); i++) {
                    // each entry holds groupID, owner and name
                    JSONObject group = groupsJson.getJSONObject(i);
                    String gid =  group.getString("groupID");
                    String owner =  group.getString("owner");
                    String name =  group.getString("name");
                    // Each group is built from its id and given the name and owner from the
                    // listing only; no further request is made per group.
                    KiiGroup kiiGroup = KiiGroup.createWithGroupId(gid);
                    kiiGroup.setName(name);
                    kiiGroup.setOwner(owner);
                    groups.add(kiiGroup);
                }
            }
            return groups;
        } catch (JSONException e) {
            // Any missing groupID, owner or name in any entry fails the whole call. No partial
            // list is returned.
            throw new IllegalKiiBaseObjectFormatException(res.body);
        }
    }
	
	

	/**
	 * This is an asynchronous method to refresh the kiiuser with the latest
	 * data on the server.<BR>
	 * <p>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * </p>
	 * 
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @param callback
	 *            The callback that gets called when the method has done
	 * @return The task identifier of the processing
	 */
	public int refresh(final KiiUserCallBack callback) {
		final KiiUser user = this;
		return TaskScheduler.schedule(new CallbackTask(5, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				// The result is set before refreshing, so the callback gets this object on failure
				// too.
				tr.result = user;
				try {
					user.refresh();
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}

		});
	}

	/**
	 * This is a synchronous method to refresh the kiiuser with the latest data
	 * on the server.<BR>
	 * 
	 * <p>
	 * When this method throws an exception, it is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public void refresh() throws IOException, BadRequestException, UnauthorizedException,
	        ForbiddenException, ConflictException, NotFoundException, UndefinedException {
		// Unlike the other network calls, this one does not call Utils.checkInitialize. It is also
		// the step authenticate() runs after making the user current.
		String uid = getUserId();
		if (TextUtils.isEmpty(uid)) {
			throw new IllegalStateException("User does not exist in the cloud.");
		}

		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
		        "users", uid);
		HttpGet httpGet = new HttpGet(uri);
		KiiCloudEngine.setAuthBearer(httpGet);
		httpGet.setHeader("X-Kii-AppID", Kii.getAppId());
		httpGet.setHeader("X-Kii-AppKey", Kii.getAppKey());
		httpGet.setHeader("userID", uid);

		ApiResponse response = KiiCloudEngine.httpRequest(httpGet);
		try {
			// The whole field set is replaced by the server copy. Unsaved local changes are
			// discarded, and the cached userId is kept.
			fields = new JSONObject(response.body);
		} catch (JSONException e) {
			Log.d(KiiUser.class.getSimpleName(), e.getMessage());
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * This is an asynchronous method to create a new Kii user using this object
	 * (KiiUser) and password.<BR>
	 * <p>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * </p>
	 * 
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @param callback
	 *            The callback that gets called when the method has done
	 * @param password
	 *            Password of the user to be created
	 * @return The task identifier of the processing
	 */
	public int register(final KiiUserCallBack callback, final String password) {
		final KiiUser user = this;
		return TaskScheduler.schedule(new CallbackTask(1, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				// The callback receives this object whether or not registration succeeded.
				tr.result = user;
				try {
					user.register(password);
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * This is a synchronous method to create a new Kii user using this object
	 * (KiiUser) and password, and log the user in.<BR>
	 * 
	 * <p>
	 * When this method throws an exception, it is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @param password
	 *            Password of the user to be created
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public void register(String password) throws IOException, BadRequestException,
	        UnauthorizedException, ForbiddenException, ConflictException, NotFoundException,
	        UndefinedException {
		// Registration needs initialisation but not a signed-in user. The loginName is taken from
		// fields and may be null for objects not built by the create methods.
		Utils.checkInitialize(false);
		String username = getUsername();
		if (!isValidPassword(password)) {
			throw new IllegalArgumentException("Invalid password format:" + password);
		}

		JSONObject json = null;
		try {
			// The body is built on a copy of fields, so adding loginName and password to the
			// request does not touch this object's fields before the server accepts the
			// registration.
			json = new JSONObject(fields.toString());
			json.put("loginName", username);
			json.put("password", password);
		} catch (JSONException e) {
			throw new IllegalArgumentException("The current user data has problem");
		}
		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users");

		HttpPost httpPost = new HttpPost(uri);
		httpPost.setHeader("X-Kii-AppID", Kii.getAppId());
		httpPost.setHeader("X-Kii-AppKey", Kii.getAppKey());
		// Here the content type is set as a request header rather than on the entity as elsewhere,
		// because this entity is built without one.
		httpPost.setHeader("content-type", "application/vnd.kii.RegistrationRequest+json");

		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		httpPost.setEntity(entity);

		ApiResponse response = KiiCloudEngine.httpRequest(httpPost);
		try {
			JSONObject resultJson = new JSONObject(response.body);
			// The userID is stored in fields, not in userId. getUserId() picks it up from fields
			// later because userId is still null on an unregistered object.
			String id = resultJson.getString("userID");
			// Fields are replaced only after the response parses and holds a userID. On a
			// malformed response the object keeps its pre-registration fields and no id. The
			// password went out in the request only; fields keep no copy of it.
			JSONObject newFields = new JSONObject(json.toString());
			newFields.put("userID", id);
			newFields.remove("password");
			fields = newFields;
		} catch (JSONException e) {
			Log.d(KiiUser.class.getSimpleName(), e.getMessage());
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

		// After the user is created, this signs the same object in. It logs out any current user,
		// makes this object current, and replaces fields with the server copy through refresh().
		authenticate(this, username, password);
	}

	/**
	 * Set the user's country.<BR>
	 * 
	 * @param country
	 *            The country name
	 */
	public void setCountry(String country) {
		// Rejected values throw before anything is stored, so fields only ever hold a country that
		// passes validation.
		if (!isValidCountry(country)) {
			throw new IllegalArgumentException("Invalid country format:" + country);
		}
		putString("country", country);
	}

	/**
	 * Set the user's displayName.<BR>
	 * 
	 * @param displayName
	 *            The displayName of specified user
	 */
	public void setDisplayname(String displayName) {
		// As with setCountry, invalid names never reach fields.
		if (!isValidDisplayName(displayName)) {
			throw new IllegalArgumentException("Invalid displayName format:" + displayName);
		}
		putString("displayName", displayName);
	}

	/**
	 * String representation of user data in JSON document format.
	 */
	@Override
	public String toString() {
		// Returns the raw field document, including any keys present in fields.
		return fields.toString();
	}

	/**
	 * Gets a URI representing this object
	 * 
	 * @return URI representing this object or null when this object has not been
	 *         saved in server (has no userID).
	 */
	public Uri toUri() {
		Utils.checkInitialize(true);
		String uid = getUserId();
		// A user that has not been registered or fetched has no id, and gets null rather than a
		// URI.
		if (Utils.isEmpty(uid)) {
			return null;
		}
		return Uri.parse(Utils.path("kiicloud://", "users", uid));
	}
	

	/**
	 * This is an asynchronous method to update the data of the specified KiiUser
	 * to Kii Cloud.<BR>
	 * <p>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * </p>
	 * 
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * @param callback
	 *            The callback that gets called when the method has done
	 * @return The task identifier of the processing
	 */
	public int update(final KiiUserCallBack callback) {
		final KiiUser user = this;
		return TaskScheduler.schedule(new CallbackTask(3, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				// The callback receives this object whether or not the update succeeded.
				tr.result = user;
				try {
					user.update();
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * This is a synchronous method to update the data of the specified KiiUser
	 * to Kii Cloud.<BR>
	 * 
	 * <p>
	 * When this method throws an exception, it is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 */
	public void update() throws IOException, BadRequestException, UnauthorizedException,
	        ForbiddenException, ConflictException, NotFoundException, UndefinedException {
		Utils.checkInitialize(true);
		String uid = getUserId();
		// An empty id is not rejected here, unlike in delete and changePassword; only null stops
		// the update.
		if (uid == null) {
			throw new IllegalStateException(
			        "Object doesn't exist in the cloud, missing unique identifier.");
		}
		// Same owner rule as changePassword. The body is this object's fields, but the server is
		// addressed with the current user's token.
		if (!Kii.getCurrentUser().getUserId().equals(uid)) {
			throw new IllegalStateException("Cannot update except owner.");
		}
		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
		        "users", uid);
		HttpPost httpPost = new HttpPost(uri);
		httpPost.setHeader("Authorization", "Bearer "
		        + KiiCloudEngine.getAccessToken());
		httpPost.setHeader("X-Kii-AppID", Kii.getAppId());
		httpPost.setHeader("X-Kii-AppKey", Kii.getAppKey());
		httpPost.setHeader("userID", uid);
		try {
			// toString(2) is the only call in the try that can throw JSONException. That exception
			// is reported as IllegalStateException, so no request goes out.
			Log.v(KiiUser.class.getSimpleName(), "request body: " + fields.toString(2));
			StringEntity entity = new StringEntity(fields.toString(), "UTF-8");
			entity.setContentType("application/vnd.kii.UserUpdateRequest+json");
			httpPost.setEntity(entity);

			KiiCloudEngine.httpRequest(httpPost);
		} catch (JSONException e) {
			throw new IllegalStateException("The current user data has problem");
		}

		// After a successful update this object is registered again as the current user, so Kii
		// holds the instance whose fields were just sent.
		Kii.getInstance().setCurrentUser(this);
	}

	/**
	 * This is an asynchronous method to verify phone number of the user.<BR>
	 * <p>
	 * To control the processing, the caller gets a task identifier that can be
	 * used to determine the state of the execution.<BR>
	 * The control can be canceled by the returned task identifier. <BR>
	 * </p>
	 * 
	 * <p>
	 * When the callback is called, the passed exception is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * 
	 * @param callback
	 *            The callback that gets called when the method has done
	 * @param verificationCode
	 *            Verification code sent to the user's phone number
	 * @return The task identifier of the processing
	 */
	public int verifyPhone(final KiiUserCallBack callback, final String verificationCode) {
		final KiiUser user = this;
		return TaskScheduler.schedule(new CallbackTask(7, callback) {
			@Override
			public TaskResult executeTask() {
				TaskResult tr = new TaskResult();
				try {
					user.verifyPhone(verificationCode);
				} catch (Exception e) {
					tr.error = e;
				}
				return tr;
			}
		});
	}

	/**
	 * This is a synchronous method to verify phone number of the user.<BR>
	 * 
	 * <p>
	 * When this method throws an exception, it is one of the following. </p>
	 * {@link UnsupportedEncodingException}<br>
	 * {@link ClientProtocolException} <br>
	 * {@link IOException}<br>
	 * {@link BadRequestException} <br>
	 * {@link UnauthorizedException} <br>
	 * {@link ForbiddenException} <br>
	 * {@link ConflictException} <br>
	 * {@link NotFoundException} <br>
	 * {@link UndefinedException} <br>
	 * 
	 * 
	 * @param verificationCode
	 *            Verification code sent to the user's phone number
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public void verifyPhone(String verificationCode) throws IOException, BadRequestException,
	        UnauthorizedException, ForbiddenException, ConflictException, NotFoundException,
	        UndefinedException {
		// Only initialisation is checked. The request still uses the current access token and this
		// object's id.
		Utils.checkInitialize(false);

		// The message text is shared with other checks. The rule is only that the code must be
		// non-empty.
		if (Utils.isEmpty(verificationCode)) {
			throw new IllegalArgumentException("Username or email or phone cannot be empty");
		}

		// The body holds only the code and is logged at verbose level before sending.
		JSONObject json = new JSONObject();
		try {
			json.put("verificationCode", verificationCode);
			Log.v(KiiUser.class.getSimpleName(), "request body:" + json.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException("The current user data has problem");
		}
		// The path uses this object's id, while the token belongs to the signed-in user.
		String uri = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
		        "users", getUserId(), "phone-number", "verify");

		HttpPost httpPost = new HttpPost(uri);
		httpPost.setHeader("authorization", "Bearer "
		        + KiiCloudEngine.getAccessToken());
		httpPost.setHeader("X-Kii-AppID", Kii.getAppId());
		httpPost.setHeader("X-Kii-AppKey", Kii.getAppKey());
		// The content type is given as a request header, since the entity carries none.
		httpPost.setHeader("content-type", "application/vnd.kii.AddressVerificationRequest+json");

		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		httpPost.setEntity(entity);

		KiiCloudEngine.httpRequest(httpPost);
		try {
			// The verified flag is set locally on this object after a successful request, without
			// a refresh. Other instances of the same user keep their old value.
			fields.put("phoneNumberVerified", true);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

}
