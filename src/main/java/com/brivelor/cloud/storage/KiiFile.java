package com.brivelor.cloud.storage;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brivelor.cloud.async.task.KiiTask;
import com.brivelor.cloud.async.task.KiiTaskExecutor;
import com.brivelor.cloud.async.task.KiiTaskResult;
import com.brivelor.cloud.storage.callback.KiiFileCallBack;
import com.brivelor.cloud.storage.callback.KiiFileProgress;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.CountingFileEntity;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.utils.Base64;
import com.brivelor.cloud.storage.utils.ImageThumbnailUtil;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.MimeUtil;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class KiiFile {
	private static final String LOG_TAG = "KiiFile";
	/**
	 * Keys under which metadata lives in json, which is sent as the request body on create and
	 * update; the getters read them with opt calls, so an absent key yields null or the given
	 * default.
	 */
	public static final String PROPERTY_TITLE = "title";
	public static final String PROPERTY_PATH = "path";
	public static final String PROPERTY_SIZE = "size";
	public static final String PROPERTY_OPTIONAL = "optional";
	public static final String PROPERTY_THUMBNAIL = "thumbnail";
	public static final String PROPERTY_TRASHED = "trashed";
	public static final String PROPERTY_MIMETYPE = "mimetype";
	/**
	 * Null until the server assigns an id in createOnCloud or one is read from a URI or JSON;
	 * whether it is empty decides between create and update in saveFile and saveMetaData.
	 */
	private String objectId;
	/**
	 * -1 marks a time not yet known from the server; reset sets both times to 0 instead.
	 */
	private long modifiedTime = -1;
	private long createdTime = -1;
	/**
	 * Bucket name in the form prefix:name, where prefix "sync" marks a working file and
	 * "sync.trash" or "sync_trash" a trashed one; moveToTrash, delete and restoreFromTrash rewrite
	 * it.
	 */
	private String bucket;
	private KiiUser owner;
	/**
	 * Holds every metadata property; refresh replaces it with the server copy and reset replaces
	 * it with an empty object.
	 */
	private JSONObject json;
	/**
	 * Mirrors the bucket prefix; trash-only and working-only operations check this flag rather
	 * than reparsing the bucket.
	 */
	private boolean trashed = false;
	/**
	 * Set to true only by reset and never cleared here.
	 */
	private boolean stale = false;
	/**
	 * Absolute path of the local body; it stays null for objects built from a URI or JSON, and a
	 * body is uploaded only when it names an existing regular file.
	 */
	private String localPath = null;

	/**
	 * The key is a non-null constant, so JSONException is not expected; it is wrapped unchecked so
	 * callers need not declare it.
	 */
	private void putSize(long size) {
		try {
			json.put(PROPERTY_SIZE, size);
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error!", e);
		}

	}

	/**
	 * Create a KiiFile from Kii.
	 * 
	 * @param uri
	 *            kiicloud://users/[userid]/buckets/[bucketname]/objects/[objectid]
	 */
	public static KiiFile createByUri(Uri uri) {
		return new KiiFile(uri);
	}

	KiiFile(Uri uri) {
		validateUri(uri);
		this.json = new JSONObject();
		List<String> paths = uri.getPathSegments();
		this.objectId = uri.getLastPathSegment();

		this.bucket = paths.get(2);
		this.owner = KiiUser.createWithUserId(paths.get(0));
		this.setTrashed(checkBucketName(this.bucket));
	}

	/**
	 * Delegates to the owner/bucket constructor first, so an invalid bucket name is rejected
	 * before the file is checked.
	 */
	KiiFile(KiiUser owner, File file, String bucket) throws IOException {
		this(owner, bucket);
		// isFile also rejects directories, which is stricter than checkLocalFile used by the save
		// overloads.
		if (file == null || !file.isFile()) {
			throw new IllegalArgumentException(
					"Path can not be null or empty string");
		}
		this.localPath = file.getAbsolutePath();
		checkLocalPath();
		// Fills title, size, mime type and thumbnail from the file on disk.
		refreshLocalMetadata();
	}

	/**
	 * The bucket name is validated before any field is set, so an invalid name throws
	 * IllegalArgumentException and no object is returned.
	 */
	KiiFile(KiiUser owner, String bucket) {
		boolean inTrash = checkBucketName(bucket);
		this.json = new JSONObject();
		this.bucket = bucket;
		this.trashed = inTrash;
		this.owner = owner;
	}

	/**
	 * Builds an object from a server JSON record; _id, modified and created must be present,
	 * otherwise the JSONException is rethrown as a RuntimeException.
	 */
	KiiFile(KiiUser owner, String bucket, JSONObject json) {
		this.bucket = bucket;
		if (json == null) {
			throw new IllegalArgumentException("Value cannot be null.");
		}
		this.json = json;
		Log.v(LOG_TAG, "File json is :" + this.json.toString());
		try {
			this.objectId = this.json.getString("_id");
			this.modifiedTime = this.json.getLong("modified");
			this.createdTime = this.json.getLong("created");
			// Java evaluates the default argument before the call, so checkBucketName always runs
			// here and validates the bucket even when json carries its own trashed value.
			this.trashed = this.json.optBoolean(PROPERTY_TRASHED,
					checkBucketName(bucket));
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error.", e);
		}
		this.owner = owner;
	}

	private void validateUri(Uri uri) {
		if (uri == null) {
			throw new IllegalArgumentException("Input uri is null");
		}

		String scheme = uri.getScheme();
		List<String> pathSegments = uri.getPathSegments();

		if (!"kiicloud".equals(scheme)) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		if (!"users".equals(uri.getAuthority())) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		if (pathSegments.size() != 5) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		if (!"buckets".equals(pathSegments.get(1))) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		String bucketname = pathSegments.get(2);
		// The trash result is ignored; the call is made only so that an invalid bucket name
		// throws.
		checkBucketName(bucketname);
		if (!"objects".equals(pathSegments.get(3))) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
	}

	protected String getObjectId() {
		return objectId;
	}

	private String getBucket() {
		return bucket;
	}

	/**
	 * Combines the owner's bucket URL with "objects" and the id; callers check that bucket and id
	 * are set before using it.
	 */
	private String buildObjectUrl() {
		return Utils.path(KiiFileBucket.buildBucketUrl(this.owner, this.bucket),
				"objects", this.objectId);

	}

	boolean isStale() {
		return stale;
	}

	/**
	 * Reset the file to as if it is a new object just created
	 */
	void reset() {
		// After this, bucket and objectId are null, so any later remote call, including save,
		// throws IllegalStateException from its bucket or id checks.
		this.objectId = null;
		this.json = new JSONObject();
		this.bucket = null;
		this.stale = true;
		createdTime = 0;
		modifiedTime = 0;
	}

	/**
	 * Same test as checkLocalPath but answers with a boolean; saveFile uses it to decide whether
	 * to upload a body.
	 */
	private boolean hasLocalFile() {
		boolean isFile = false;
		String localFilePath = getLocalPath();
		if (!TextUtils.isEmpty(localFilePath)) {
			File localFile = new File(localFilePath);
			if (localFile.exists() && localFile.isFile()) {
				isFile = true;
			}
		}
		return isFile;
	}

	/**
	 * Throws unless localPath names an existing regular file; an empty or null path fails as well.
	 */
	private void checkLocalPath() {
		String localFilePath = getLocalPath();
		boolean isFile = false;
		if (TextUtils.isEmpty(localFilePath)) {
			isFile = false;
		} else {
			File localFile = new File(localFilePath);
			if (localFile.exists() && localFile.isFile()) {
				isFile = true;
			}
		}
		if (!isFile) {
			throw new IllegalArgumentException("File does not exist in path");
		}
	}

	/**
	 * Only null and non-existing paths are rejected, so a directory passes here; hasLocalFile
	 * later skips the body upload for it.
	 */
	private void checkLocalFile(File file) {
		boolean isValid = true;
		if (file == null) {
			isValid = false;
		} else {
			if (!file.exists()) {
				isValid = false;
			}
		}

		if (!isValid) {
			throw new IllegalArgumentException("Local file does not exists");
		}
	}

	/**
	 * Recomputes metadata from localPath; the fields set here overwrite any earlier values in
	 * json.
	 */
	private void refreshLocalMetadata() throws IOException {
		String localPath = getLocalPath();
		File file = null;
		boolean isValid = true;
		if (!TextUtils.isEmpty(localPath)) {
			file = new File(localPath);
			isValid = file.exists();
		} else {
			isValid = false;
		}

		if (isValid) {
			// Title is the text after the last slash, e.g. /sdcard/docs/report.pdf gives
			// report.pdf.
			this.setTitle(getLocalPath().substring(
					getLocalPath().lastIndexOf("/") + 1));
			this.putSize(file.length());
			// Refresh mimetype
			this.setMimeType(MimeUtil.getInfoByFile(file));

			// setMimeType rejects null or empty, so if the MimeUtil lookup yields neither a usable
			// type this method throws before any thumbnail work.
			if (getMimeType() != null && getMimeType().startsWith("image")) {
				this.setThumbnail(ImageThumbnailUtil.createImageThumbnail(file
						.getAbsolutePath()));
			} else if (getMimeType() != null
					&& getMimeType().startsWith("video")) {
				Bitmap bitmap = null;
				// ThumbnailUtils video thumbnails are used only above API level 7 (ECLAIR_MR1); on
				// older levels bitmap stays null and no thumbnail is set.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
					bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(),
							MediaStore.Video.Thumbnails.MICRO_KIND);
				if (bitmap != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 80 does not change the output bytes.
					bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
					this.setThumbnail(stream.toByteArray());
					try {
						stream.close();
					} catch (IOException ignore) {
					}
				}
			}

		} else {
			// A missing file only zeroes the size; title, mime type and thumbnail keep whatever
			// values they had.
			this.putSize(0);
		}
	}

	/**
	 * POSTs the whole json to the bucket's objects URL; the server's objectID and createdAt become
	 * the local id and both timestamps.
	 */
	private void createOnCloud() throws IOException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException, BadRequestException {
		Utils.checkInitialize(false);
		String bucketName = getBucket();

		// The bucket is null after reset, which is what makes saving a deleted file fail here.
		if (Utils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}

		String url = Utils.path(KiiFileBucket.buildBucketUrl(this.owner, bucketName),
				"objects");
		HttpPost request = new HttpPost(url);

		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		String requestBody = json.toString();
		Log.v(LOG_TAG, "request body: " + requestBody);
		StringEntity entity = new StringEntity(requestBody, "UTF8");
		entity.setContentType("application/vnd.kii.KiiFile+json");
		request.setEntity(entity);

		ApiResponse response = KiiCloudEngine.httpRequest(request);

		try {
			JSONObject jsonResponse = new JSONObject(response.body);

			String id = jsonResponse.getString("objectID");
			this.objectId = id;
			// The id is also written into json as _id so the stored record matches the shape the
			// JSON constructor reads.
			if (id != null) {
				json.put("_id", id);
			}

			// objectId is assigned before createdAt is read, so a response lacking createdAt
			// throws but still leaves the id set, and the next save goes through updateOnCloud.
			this.createdTime = jsonResponse.getLong("createdAt");
			this.modifiedTime = this.createdTime;
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * PUTs the full json to the object URL, replacing the stored metadata; the timestamps fall
	 * back to their current values when the response omits them.
	 */
	private void updateOnCloud() throws IOException, BadRequestException,
			UnauthorizedException, ForbiddenException, ConflictException,
			NotFoundException, UndefinedException {
		Utils.checkInitialize(false);
		if (Utils.isEmpty(getObjectId())) {
			throw new IllegalStateException(
					"KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.");
		}

		if (Utils.isEmpty(getBucket())) {
			throw new IllegalStateException("Missing entity type");
		}

		// A trashed object must go through restoreFromTrash first; its bucket at that point is the
		// trash bucket.
		if (isInTrash()) {
			throw new IllegalStateException(
					"Update Trash File is not allowed. Restore it from trash before it can be updated");
		}

		String url = this.buildObjectUrl();

		HttpPut request = new HttpPut(url);

		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		String requestBody = json.toString();
		Log.v(LOG_TAG, "request body: " + requestBody);
		StringEntity entity = new StringEntity(requestBody, "UTF8");
		entity.setContentType("application/vnd.kii.KiiFile+json");
		request.setEntity(entity);

		ApiResponse response = KiiCloudEngine.httpRequest(request);

		try {
			JSONObject jsonResponse = new JSONObject(response.body);
			this.createdTime = jsonResponse.optLong("createdAt", createdTime);
			this.modifiedTime = jsonResponse.optLong("modifiedAt", modifiedTime);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * PUTs the bytes at localPath to the object's body URL; the object must already exist, so
	 * saveFile calls this only after createOnCloud or updateOnCloud has succeeded.
	 */
	private void uploadBody(KiiTask task) throws IOException,
			BadRequestException, UnauthorizedException, ForbiddenException,
			ConflictException, NotFoundException, UndefinedException {

		if (Utils.isEmpty(getBucket())) {
			throw new IllegalStateException("Missing entity type");
		}

		if (Utils.isEmpty(getObjectId())) {
			throw new IllegalStateException("Missing entity type");
		}

		String url = Utils.path(this.buildObjectUrl(), "body");

		HttpPut request = new HttpPut(url);

		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());

		File file = new File(this.localPath);
		// CountingFileEntity receives the task so it can report upload progress; task may be null
		// for the blocking save calls.
		CountingFileEntity entity = new CountingFileEntity(file, "binary/octet-stream",
				task);
		request.setEntity(entity);

		// The Content-Type header is set explicitly from the stored mime type rather than left to
		// the entity's generic type.
		request.setHeader("Content-Type", this.getMimeType());

		// The progress update is sent before the request starts, so the callback sees the upload
		// phase begin even if the body is empty.
		if (task != null) {
			task.updateProgress(new KiiFileProgress(2, 0, 0));
		}

		ApiResponse response = KiiCloudEngine.httpRequest(request);

		try {
			JSONObject jsonResponse = new JSONObject(response.body);
			this.createdTime = jsonResponse.optLong("createdAt", createdTime);
			this.modifiedTime = jsonResponse.optLong("modifiedAt", modifiedTime);
			return;
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

	}

	/**
	 * Checks run in this order: initialization, id, bucket, trash state, then target path, so a
	 * trashed object fails before its path is validated.
	 */
	final void downloadBodyTo(KiiTask task, String filePath)
			throws IOException, BadRequestException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException {

		Utils.checkInitialize(false);

		if (Utils.isEmpty(getObjectId())) {
			throw new IllegalStateException(
					"KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.");
		}

		if (Utils.isEmpty(getBucket())) {
			throw new IllegalStateException("Missing entity type");
		}

		if (isInTrash()) {
			throw new IllegalStateException(
					"Trash File is not allowed to download.");
		}

		if (TextUtils.isEmpty(filePath)) {
			throw new IllegalArgumentException(
					"Target file name can not be null or empty string");
		}

		if (task != null) {
			task.updateProgress(new KiiFileProgress(101, 0, 0));
		}

		String url = Utils.path(this.buildObjectUrl(), "body");

		HttpGet request = new HttpGet(url);

		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());

		// KiiCloudEngine performs the GET and writes the response body to filePath, reporting
		// progress through task when it is non-null.
		KiiCloudEngine.downloadFileRequest(task, filePath, request);
	}

	/**
	 * Unlike buildObjectUrl, this refuses an empty id, so callers cannot obtain a URL for an
	 * object that was never created.
	 */
	String getObjectUrl() {
		String id = getObjectId();
		if (TextUtils.isEmpty(id)) {
			throw new IllegalStateException(
					"KiiFile doesn't exist in the cloud.");
		}
		return this.buildObjectUrl();
	}

	public int save(KiiFileCallBack handler) {

		// Runs saveFile on the executor without a local file, so only an existing localPath is
		// uploaded; any exception is stored in the result together with this object as performer.
		KiiTask task = new KiiTask(
				0, handler) {
			@Override
			public KiiTaskResult executeTask() {
				KiiTaskResult taskReturn = new KiiTaskResult();
				taskReturn.mPerformer = KiiFile.this;
				try {
					saveFile(this, null, null);
					taskReturn.mSuccess = true;
				} catch (Exception e) {
					taskReturn.mSuccess = false;
					taskReturn.mException = e;

				}
				return taskReturn;
			}

		};

		return KiiTaskExecutor.execute(task);

	}

	public int save(KiiFileCallBack handler, final File file) {

		// checkLocalFile runs inside the task, so a missing file reaches the callback as the
		// result's exception rather than being thrown to the caller.
		KiiTask task = new KiiTask(
				0, handler) {
			@Override
			public KiiTaskResult executeTask() {
				KiiTaskResult taskReturn = new KiiTaskResult();
				taskReturn.mPerformer = KiiFile.this;
				try {
					checkLocalFile(file);
					saveFile(this, file, null);
				} catch (Exception e) {
					taskReturn.mException = e;
				}
				return taskReturn;
			}

		};

		return KiiTaskExecutor.execute(task);

	}

	public int save(KiiFileCallBack handler, final File file, final String mimetype) {

		// Like the previous overload, but the given mime type replaces the detected one after the
		// file's metadata is refreshed.
		KiiTask task = new KiiTask(
				0, handler) {
			@Override
			public KiiTaskResult executeTask() {
				KiiTaskResult taskReturn = new KiiTaskResult();
				taskReturn.mPerformer = KiiFile.this;
				try {
					checkLocalFile(file);
					saveFile(this, file, mimetype);
				} catch (Exception e) {
					taskReturn.mException = e;
				}
				return taskReturn;
			}

		};

		return KiiTaskExecutor.execute(task);

	}

	/**
	 * Only the metadata will be saved.
	 */
	public int saveMetaData(KiiFileCallBack handler) {

		// Wraps saveMetaData in a task, so only the JSON metadata is sent and no body is uploaded
		// even when a local file exists.
		KiiTask task = new KiiTask(
				1, handler) {
			@Override
			public KiiTaskResult executeTask() {
				KiiTaskResult taskReturn = new KiiTaskResult();
				taskReturn.mPerformer = KiiFile.this;
				try {
					saveMetaData();
					taskReturn.mSuccess = true;
				} catch (Exception e) {
					taskReturn.mSuccess = false;
					taskReturn.mException = e;
				}
				return taskReturn;
			}

		};

		return KiiTaskExecutor.execute(task);

	}

	public void save() throws IOException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException, BadRequestException {

		// Blocking save: creates or updates the metadata, then uploads the body only if localPath
		// names an existing file.
		this.saveFile(null, null, null);

	}

	public void save(File file) throws IOException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException, BadRequestException {
		// The file is checked before saveFile, so a null or missing file throws
		// IllegalArgumentException without touching the server.
		checkLocalFile(file);
		this.saveFile(null, file, null);
	}

	public void save(File file, String mimetype) throws IOException,
			UnauthorizedException, ForbiddenException, ConflictException,
			NotFoundException, UndefinedException, BadRequestException {
		// A null or empty mimetype is ignored by saveFile and the type detected from the file is
		// kept.
		checkLocalFile(file);
		this.saveFile(null, file, mimetype);
	}

	public void saveMetaData() throws IOException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException, BadRequestException {
		// Chooses create or update by whether an id exists; no body is uploaded on either path.
		if (TextUtils.isEmpty(this.getObjectId())) {
			this.createOnCloud();
		} else {
			this.updateOnCloud();
		}
	}

	final void saveFile(KiiTask task, File file, String mimetype)
			throws IOException, BadRequestException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException {
		// The previous path is kept so a failed save can restore it and recompute the metadata
		// from it.
		String backupPath = this.getLocalPath();

		if (file != null) {
			this.setLocalPath(file);
			this.refreshLocalMetadata();
		}

		// This runs after refreshLocalMetadata, so an explicit type overrides the one detected
		// from the file.
		if (!TextUtils.isEmpty(mimetype)) {
			this.setMimeType(mimetype);
		}

		if (task != null) {
			task.updateProgress(new KiiFileProgress(1, 0, 0));
		}

		// On failure the previous local path and its metadata are restored
		boolean success = false;
		try {
			// An empty id means the object has never been stored, so it is created; otherwise its
			// metadata is replaced.
			if (TextUtils.isEmpty(this.getObjectId())) {
				this.createOnCloud();
			} else {
				this.updateOnCloud();

			}
			// With no readable local file the save stops at metadata, so objects from a URI or
			// JSON are saved without a body.
			if (this.hasLocalFile()) {
				this.uploadBody(task);
			}

			success = true;
		} finally {
			// If create succeeded but the upload failed, the new id stays set while the local path
			// is rolled back, so a retry updates the same object instead of creating another.
			if (!success) {
				this.localPath = backupPath;
				this.refreshLocalMetadata();
			}
		}

	}

	/**
	 * Removes the object at its current bucket URL, treating a missing object as already removed,
	 * then resets local state.
	 */
	private void deleteRemote() throws IOException, BadRequestException,
			UnauthorizedException, ForbiddenException, ConflictException,
			UndefinedException {
		Utils.checkInitialize(false);

		if (Utils.isEmpty(getBucket())) {
			throw new IllegalStateException("Missing entity type");
		}

		if (Utils.isEmpty(getObjectId())) {
			throw new IllegalStateException("Missing entity type");
		}

		String url = buildObjectUrl();
		HttpDelete request = new HttpDelete(url);

		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());

		try {
			KiiCloudEngine.httpRequest(request);
		} catch (NotFoundException e) {
			// Already gone on the server; only the local state is reset
		}
		// Runs after a successful or not-found delete; other server errors propagate and leave the
		// object unchanged.
		this.reset();
	}

	/**
	 * Delete the KiiFile. If it is not in the Trash, it is moved to the Trash
	 * and then removed from the Trash as well. If it is already in the Trash,
	 * it will be removed from the Trash.
	 */
	public int delete(KiiFileCallBack handler) {

		// Wraps delete in a task; unlike most other wrappers it stores no performer in the result.
		KiiTask task = new KiiTask(
				5, handler) {
			@Override
			public KiiTaskResult executeTask() {
				KiiTaskResult taskReturn = new KiiTaskResult();
				try {
					delete();
					taskReturn.mSuccess = true;
				} catch (Exception e) {
					taskReturn.mSuccess = false;
					taskReturn.mException = e;
				}
				return taskReturn;
			}

		};

		return KiiTaskExecutor.execute(task);

	}

	/**
	 * Delete the KiiFile. If it is not in the Trash, it is moved to the Trash
	 * and then removed from the Trash as well. If it is already in the Trash,
	 * it will be removed from the Trash.
	 * 
	 * @throws IOException
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws UndefinedException
	 */
	public void delete() throws IOException, BadRequestException,
			UnauthorizedException, ForbiddenException, ConflictException,
			UndefinedException {
		// The first DELETE goes to the current bucket URL; for a working file that moves it into
		// trash, so a second DELETE against the trash bucket is needed to remove it.
		Utils.checkInitialize(false);

		if (Utils.isEmpty(getBucket())) {
			throw new IllegalStateException("Missing entity type");
		}

		if (Utils.isEmpty(getObjectId())) {
			throw new IllegalStateException("Missing entity type");
		}

		String url = buildObjectUrl();
		HttpDelete request = new HttpDelete(url);

		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());

		try {
			// Not found means the object is already gone, so the local state is reset and no
			// second request is made.
			KiiCloudEngine.httpRequest(request);
		} catch (NotFoundException e) {
			this.reset();
			return;
		}

		if (!isInTrash()) {
			// Flag and bucket are switched before deleteRemote so that its URL points at the trash
			// bucket, e.g. sync:photos becomes sync.trash:photos.
			this.setTrashed(true);
			this.updateTrashBucket();
			this.deleteRemote();
		} else {
			this.reset();
		}
	}

	private void setTrashed(boolean trashed) {
		this.trashed = trashed;
	}

	/**
	 * Validates a file bucket name.
	 * 
	 * @param bucketName
	 * @return true if the bucket is a trash bucket
	 */
	private boolean checkBucketName(String bucketName) {
		// Only the first two colon-separated parts are examined. Examples: sync:photos returns
		// false, sync_trash:photos returns true, photos throws for having one part, and
		// other:photos throws for its prefix.
		boolean isInTrash = false;
		if (TextUtils.isEmpty(bucketName)) {
			throw new IllegalArgumentException("Bucket name empty");
		}

		String[] parts = bucketName.split(":");
		if (parts.length < 2) {
			throw new IllegalArgumentException("Invalid bucket name"
					+ bucketName);
		}

		if (parts[0].equalsIgnoreCase("sync.trash")
				|| parts[0].equalsIgnoreCase("sync_trash")) {
			isInTrash = true;
		} else if (parts[0].equalsIgnoreCase("sync")) {
			isInTrash = false;
		} else {
			throw new IllegalArgumentException("Invalid bucket name"
					+ bucketName);
		}
		// The part after the colon must also pass Utils.validateFileBucketName, so a correct
		// prefix alone is not enough.
		if (!Utils.validateFileBucketName(parts[1])) {
			throw new IllegalArgumentException("Invalid bucket name"
					+ bucketName);
		}
		return isInTrash;
	}

	private void updateTrashBucket() {
		// Rewrites a working bucket name into its trash form and leaves a trash bucket unchanged.
		String bucketName = getBucket();
		if (!Utils.isEmpty(bucketName)) {
			if (!checkBucketName(bucketName)) {
				// Drops the five characters of "sync:"; e.g. sync:photos gives photos, stored as
				// sync.trash:photos. The prefix match is case-insensitive, but the replacement is
				// always lower case.
				String baseName = bucketName
						.substring("sync:".length());
				if (!Utils.isEmpty(baseName)) {
					bucketName = "sync.trash:"
							+ baseName;
					this.bucket = bucketName;
				}
			}
			Log.v(LOG_TAG, "mBucket: " + this.bucket);
		}
	}

	/**
	 * Download the body of a KiiFile object into the specified file.
	 * 
	 * @param handler
	 * @param targetFile
	 */
	public int downloadFileBody(KiiFileCallBack handler, final String targetFile) {

		// Wraps downloadBodyTo in a task that passes itself for progress reporting; the result
		// carries no performer.
		KiiTask task = new KiiTask(
				2, handler) {

			@Override
			public KiiTaskResult executeTask() {
				KiiTaskResult taskReturn = new KiiTaskResult();
				try {
					downloadBodyTo(this, targetFile);
					taskReturn.mSuccess = true;
				} catch (Exception e) {
					taskReturn.mSuccess = false;
					taskReturn.mException = e;
				}
				return taskReturn;

			}

		};

		return KiiTaskExecutor.execute(task);
	}

	/**
	 * Download the body of a KiiFile object into the specified file.
	 * 
	 * @param targetFile
	 * @throws UndefinedException
	 * @throws ConflictException
	 * @throws ForbiddenException
	 * @throws UnauthorizedException
	 * @throws BadRequestException
	 * @throws IOException
	 */
	public void downloadFileBody(final String targetFile) throws IOException,
			BadRequestException, UnauthorizedException, ForbiddenException,
			ConflictException, NotFoundException, UndefinedException {
		// Blocking form; no progress is reported because no task is passed.
		this.downloadBodyTo(null, targetFile);
	}

	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * optString with a null fallback returns null when no custom field has been set.
	 */
	public String getCustomField() {
		return json.optString(PROPERTY_OPTIONAL, null);
	}

	/**
	 * Returns 0 when no size was recorded, as for objects built from a URI before refresh.
	 */
	public long getFileSize() {
		return json.optLong(PROPERTY_SIZE, 0);
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getMimeType() {
		return json.optString(PROPERTY_MIMETYPE, null);
	}

	public long getModifedTime() {
		return modifiedTime;
	}

	/**
	 * The thumbnail is stored Base64 encoded; a decode failure is logged and reported as null,
	 * same as no thumbnail.
	 */
	public byte[] getThumbnail() {
		byte[] thumbnail = null;
		try {
			thumbnail = decodeField(PROPERTY_THUMBNAIL);
		} catch (IOException e) {
			Log.d(LOG_TAG, "Exception in decode thumbnail :" + e.getMessage());
		}
		return thumbnail;
	}

	public String getTitle() {
		return json.optString(PROPERTY_TITLE, null);
	}

	/**
	 * Reflects the local flag only; it changes when this object runs a trash operation, not when
	 * the server state changes elsewhere.
	 */
	public boolean isInTrash() {
		return this.trashed;
	}

	/**
	 * Move the file into trash. the file object will still available from
	 * cloud, but the located bucket will be change from "sync:" to
	 * "sync.trash:".
	 * 
	 * @param handler
	 */
	public int moveToTrash(KiiFileCallBack handler) {

		KiiTask task = new KiiTask(
				6, handler) {
			@Override
			public KiiTaskResult executeTask() {
				KiiTaskResult taskReturn = new KiiTaskResult();
				taskReturn.mPerformer = KiiFile.this;
				try {
					moveToTrash();
					taskReturn.mSuccess = true;
				} catch (Exception e) {
					taskReturn.mSuccess = false;
					taskReturn.mException = e;
				}
				return taskReturn;
			}

		};

		return KiiTaskExecutor.execute(task);

	}

	/**
	 * Move the file into trash. the file object will still available from
	 * cloud, but the located bucket will be change from "sync:" to
	 * "sync.trash:".
	 */
	public void moveToTrash() throws IOException, BadRequestException,
			UnauthorizedException, ForbiddenException, ConflictException,
			NotFoundException, UndefinedException {
		// A DELETE on the working object moves it to trash on the server; the local flag and
		// bucket are then switched so later calls address the trash copy.
		Utils.checkInitialize(false);
		if (isInTrash()) {
			throw new IllegalStateException("File already in trash");
		}

		if (Utils.isEmpty(getBucket())) {
			throw new IllegalStateException("Missing entity type");
		}

		if (Utils.isEmpty(getObjectId())) {
			throw new IllegalStateException("Missing entity type");
		}

		String url = buildObjectUrl();
		HttpDelete request = new HttpDelete(url);

		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		// Local state changes only after the request returns, so a server error leaves the object
		// marked as a working file.
		KiiCloudEngine.httpRequest(request);

		this.setTrashed(true);
		this.updateTrashBucket();

	}

	public int publish(KiiFileCallBack handler) {

		// The URL returned by publish is placed in the result's mData for the callback.
		KiiTask task = new KiiTask(
				10, handler) {

			@Override
			public KiiTaskResult executeTask() {
				KiiTaskResult taskReturn = new KiiTaskResult();
				taskReturn.mPerformer = KiiFile.this;
				try {
					taskReturn.mData = publish();
				} catch (Exception e) {
					taskReturn.mException = e;
				}
				return taskReturn;
			}

		};

		return KiiTaskExecutor.execute(task);

	}

	/**
	 * Get a public URL for the body of an object.
	 * 
	 * @return the URL
	 * @throws IOException
	 * @throws UndefinedException
	 * @throws ConflictException
	 * @throws ForbiddenException
	 * @throws UnauthorizedException
	 * @throws BadRequestException
	 */
	public String publish() throws IOException, BadRequestException,
			UnauthorizedException, ForbiddenException, ConflictException,
			NotFoundException, UndefinedException {
		// POSTs with no body to the object's body/publish URL and returns the url field of the
		// response; a response without it throws IllegalKiiBaseObjectFormatException.
		Utils.checkInitialize(false);
		if (Utils.isEmpty(this.getObjectId())) {
			throw new IllegalStateException(
					"KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.");
		}

		if (Utils.isEmpty(getBucket())) {
			throw new IllegalStateException("Missing entity type");
		}

		String url = Utils.path(this.buildObjectUrl(), "body", "publish");

		HttpPost request = new HttpPost(url);
		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());

		ApiResponse response = KiiCloudEngine.httpRequest(request);

		try {
			JSONObject jsonResponse = new JSONObject(response.body);

			return jsonResponse.getString("url");
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	public int publish(KiiFileCallBack handler, final long expiresAt) {

		// Same as the plain publish wrapper, but forwards expiresAt to the blocking call.
		KiiTask task = new KiiTask(
				10, handler) {

			@Override
			public KiiTaskResult executeTask() {
				KiiTaskResult taskReturn = new KiiTaskResult();
				taskReturn.mPerformer = KiiFile.this;
				try {
					taskReturn.mData = publish(expiresAt);
				} catch (Exception e) {
					taskReturn.mException = e;
				}
				return taskReturn;
			}

		};

		return KiiTaskExecutor.execute(task);

	}
	
	
	public String publish(long expiresAt) throws IOException, BadRequestException,
			UnauthorizedException, ForbiddenException, ConflictException,
			NotFoundException, UndefinedException {
		// Same request as publish(), with a JSON body carrying expiresAt in the units the server
		// expects for that field.
		Utils.checkInitialize(false);
		if (Utils.isEmpty(this.getObjectId())) {
			throw new IllegalStateException(
					"KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.");
		}

		if (Utils.isEmpty(getBucket())) {
			throw new IllegalStateException("Missing entity type");
		}

		String url = Utils.path(this.buildObjectUrl(), "body", "publish");

		HttpPost request = new HttpPost(url);
		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		request.setHeader("Content-Type", "application/vnd.kii.ObjectBodyPublicationRequest+json");
		
		JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("expiresAt", expiresAt);
        }catch (JSONException e) {
            throw new RuntimeException("Unexpected error!", e);
        }
        
		String requestBody = requestJson.toString();
		Log.v(LOG_TAG, "request body: " + requestBody);
		StringEntity entity = new StringEntity(requestBody, "UTF8");
		entity.setContentType("content-type:application/vnd.kii.ObjectBodyPublicationRequest+json");
		request.setEntity(entity);
		ApiResponse response = KiiCloudEngine.httpRequest(request);

		try {
			JSONObject jsonResponse = new JSONObject(response.body);

			return jsonResponse.getString("url");
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}
	
	

	public int refresh(KiiFileCallBack handler) {

		// Wraps refresh in a task with this object as performer.
		KiiTask task = new KiiTask(
				3, handler) {

			@Override
			public KiiTaskResult executeTask() {
				KiiTaskResult taskReturn = new KiiTaskResult();
				taskReturn.mPerformer = KiiFile.this;
				try {
					refresh();
					taskReturn.mSuccess = true;
				} catch (Exception e) {
					taskReturn.mSuccess = false;
					taskReturn.mException = e;
				}
				return taskReturn;
			}

		};

		return KiiTaskExecutor.execute(task);

	}

	public void refresh() throws IOException, BadRequestException,
			UnauthorizedException, ForbiddenException, ConflictException,
			NotFoundException, UndefinedException {
		// GETs the object and adopts the server record as the new json, so unsaved local changes
		// to title, mime type or custom field are lost.
		Utils.checkInitialize(false);

		String id = getObjectId();
		// Only null is rejected here; other operations also reject an empty id.
		if (null == id) {
			throw new IllegalStateException(
					"KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.");
		}

		if (TextUtils.isEmpty(getBucket())) {
			throw new IllegalStateException("Missing entity type");
		}
		String url = buildObjectUrl();
		HttpGet request = new HttpGet(url);

		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());

		ApiResponse response = KiiCloudEngine.httpRequest(request);

		try {
			JSONObject jsonResponse = new JSONObject(response.body);

			// This response uses the keys created and modified, unlike the createdAt and
			// modifiedAt used by create and update.
			this.createdTime = jsonResponse.optLong("created", createdTime);
			this.modifiedTime = jsonResponse.optLong("modified", modifiedTime);
			this.json = jsonResponse;
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

	}

	public int restoreFromTrash(KiiFileCallBack handler) {

		// Wraps restoreFromTrash in a task with this object as performer.
		KiiTask task = new KiiTask(
				7, handler) {
			@Override
			public KiiTaskResult executeTask() {
				KiiTaskResult taskReturn = new KiiTaskResult();
				taskReturn.mPerformer = KiiFile.this;
				try {
					restoreFromTrash();
					taskReturn.mSuccess = true;
				} catch (Exception e) {
					taskReturn.mSuccess = false;
					taskReturn.mException = e;
				}
				return taskReturn;
			}

		};

		return KiiTaskExecutor.execute(task);

	}

	public void restoreFromTrash() throws IOException, BadRequestException,
			UnauthorizedException, ForbiddenException, ConflictException,
			NotFoundException, UndefinedException {

		// PUTs trashed=false to the object's trash bucket URL, then switches the local flag and
		// bucket back to the working form.
		Utils.checkInitialize(false);

		if (Utils.isEmpty(getBucket())) {
			throw new IllegalStateException("Missing entity type");
		}

		if (Utils.isEmpty(getObjectId())) {
			throw new IllegalStateException("Missing entity type");
		}

		// Only a trashed file can be restored; a working file throws before any request.
		if (!isInTrash()) {
			throw new IllegalStateException("It is a working file.");
		}

		String url = buildObjectUrl();

		HttpPut request = new HttpPut(url);

		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());

		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put(PROPERTY_TRASHED, false);
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error!", e);
		}
		request.setEntity(new StringEntity(requestJson.toString(), "UTF8"));

		ApiResponse response = KiiCloudEngine.httpRequest(request);

		try {
			JSONObject jsonResponse = new JSONObject(response.body);

			// modifiedTime changes only when the response carries modifiedAt; createdTime is left
			// as is.
			long modifiedAt = jsonResponse.optLong("modifiedAt", -1);
			if (modifiedAt != -1) {
				this.modifiedTime = modifiedAt;
			}
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

		this.setTrashed(false);
		// Strips the eleven characters of "sync.trash:" (sync_trash: has the same length); e.g.
		// sync.trash:photos becomes sync:photos.
		this.bucket = "sync:"
				+ bucket.substring("sync.trash:".length());

	}

	/**
	 * Set custom field, 512 bytes maximum.
	 * 
	 * @param value
	 */
	public void setCustomeField(String value) {
		// The limit is in UTF-8 bytes, not characters: 200 three-byte characters make 600 bytes
		// and are rejected. The value is stored locally and sent on the next save.
		if (null == value) {
			throw new IllegalArgumentException("value is null");
		}
		try {
			// UTF-8 is always supported by Java, so the UnsupportedEncodingException branch is not
			// expected to run.
			if (value.getBytes("UTF-8").length > 512) {
				throw new IllegalArgumentException(
						"value is larger than 512 bytes");
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("unexpected error", e);
		}
		try {
			json.put(PROPERTY_OPTIONAL, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(
					"Cant accept value:" + value, e);
		}
	}

	public void setMimeType(String type) {
		// A null or empty type is rejected, which is why refreshLocalMetadata throws when no type
		// can be determined.
		if (TextUtils.isEmpty(type)) {
			throw new IllegalArgumentException("mime type is null or empty");
		}
		try {
			json.put(PROPERTY_MIMETYPE, type);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(
					"Can't accespt this mime type" + type, e);
		}
	}

	private void setLocalPath(File file) {
		// A null file leaves the current path unchanged.
		if (file != null) {
			this.localPath = file.getAbsolutePath();
		} 
	}

	/**
	 * Set the thumbnail of KiiFile object; it is stored Base64 encoded.
	 * 
	 * @param thumbnail
	 */
	public void setThumbnail(byte[] thumbnail) {
		// Base64 grows the data by about a third, e.g. 3000 thumbnail bytes become 4000 characters
		// in json.
		if (null == thumbnail) {
			throw new IllegalArgumentException("thumbnail bytes can not be null");
		}

		try {
			json.put(PROPERTY_THUMBNAIL, Base64.encodeBytes(thumbnail));
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error.", e);
		}
	}

	public void setTitle(String title) {
		// An empty title is accepted; only null is rejected.
		if (title == null) {
			throw new IllegalArgumentException("given title is null");
		}
		try {
			json.put(PROPERTY_TITLE, title);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(
					"Can't accespt this title" + title, e);
		}
	}

	private byte[] decodeField(String field) throws IOException {

		// Returns null when the field is absent; getThumbnail reads the value back through this
		// method.
		String encodedValue = (String) json.opt(field);
		if (encodedValue == null) {
			return null;
		} else {
			return Base64.decode(encodedValue);
		}
	}

	/**
	 * Build a URI of the kiifile in kii cloud
	 * 
	 * @return a URI represent the kiifile, if the file hasn't yet save in Kii
	 *         cloud, this method will return null
	 */
	public Uri toUri() {
		// Builds the same segment order that createByUri parses, using the owner's user id; an
		// object without an id gives null rather than an exception.
		Utils.checkInitialize(false);

		String objectId = getObjectId();
		Uri uri = null;
		if (!Utils.isEmpty(objectId)) {
			String bucketName = getBucket();
			if (Utils.isEmpty(bucketName)) {
				throw new IllegalStateException("Missing entity type");
			}

			uri = Uri.parse(Utils.path("kiicloud://", "users",
					KiiFileBucket.getUserId(owner), "buckets",
					bucketName, "objects", objectId));
		}
		return uri;
	}

	public KiiACL acl() {
		// A new ACL object bound to this file is returned on each call.
		return new KiiACL(this);
	}

}
