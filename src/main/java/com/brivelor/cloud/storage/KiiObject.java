package com.brivelor.cloud.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.brivelor.cloud.async.task.DoneCallBackActionStarter;
import com.brivelor.cloud.async.task.KiiObjectRefreshAsyncTask;
import com.brivelor.cloud.async.task.TaskResult;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.GroupOperationException;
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
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class KiiObject.
 */
public final class KiiObject extends KiiBaseObject {

	/** The object id. */
	private  String objectId;
	
	/** The bucket name. */
	private  String bucketName;
	
	/** The modified time. */
	private long modifiedTime = -1 ;
	
	/** The created time. */
	private long createdTime = -1 ;
	
	/** The e tag. */
	private String eTag = null;
	
	/** The scope. */
	private KiiScope scope;
	
	/** The deleted. */
	private boolean deleted = false;
	
	/**
	 * Gets the group id.
	 *
	 * @param group the group
	 * @return the group id
	 */
    private String requireGroupId(KiiGroup group) {
        // Fails fast so a URL path is never built with a null group segment; ensureScope saves an
        // unsaved group before this runs on the save path.
        String groupId = group.getGroupId();
        if (groupId == null) {
            throw new IllegalStateException("Group ID is null");
        }
        return groupId;
    }

    /**
     * Gets the user id.
     *
     * @param user the user
     * @return the user id
     */
    private String requireUserId(KiiUser user) {
        // A user scope without an ID cannot address a user bucket, so path building stops here
        // rather than producing a broken URL.
        String userId = user.getUserId();
        if (userId == null) {
            throw new IllegalStateException("No login user");
        }
        return userId;
    }
	/**
	 * Send obj.
	 *
	 * @param partialUpdate whether only the updated fields are sent
	 * @param checkETag the check e tag
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws BadRequestException the bad request exception
	 * @throws UnauthorizedException the unauthorized exception
	 * @throws ForbiddenException the forbidden exception
	 * @throws ConflictException the conflict exception
	 * @throws NotFoundException the not found exception
	 * @throws UndefinedException the undefined exception
	 */
	private void sendObject(boolean partialUpdate,boolean checkETag) throws IOException, BadRequestException, UnauthorizedException, ForbiddenException, ConflictException, NotFoundException, UndefinedException {
		// Shared by save(boolean) and saveAllFields(boolean) for objects that already have an ID;
		// new objects go through create instead.
		Utils.checkInitialize(false);
		
		
		String objectId = this.getObjectId();
		String appUrl = this.buildAppUrl();
		
		HttpRequestBase request = null;
		String bodyString = null;
		// A partial update sends only updatedFields through POST with a PATCH override header; a
		// full update sends every field with PUT.
		if(partialUpdate){
			request = new HttpPost(Utils.path(appUrl,objectId));
			request.setHeader("X-HTTP-Method-Override","PATCH");
			bodyString = this.updatedFields.toString();
					
		}else{
			
			request = new HttpPut(Utils.path(appUrl,objectId));
			bodyString = this.fields.toString();
		}
		
		KiiCloudEngine.setAuthBearer(request);
		// Every request in this class carries the bearer token plus app ID and key headers, in the
		// same order.
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		Log.v("KiiObject", "mEtag: " + eTag);
		
		// The If-Match header is added only when checkETag is true, and then a stored eTag is
		// required, so the object must have been refreshed, created or saved first.
		if(checkETag){
			if(this.eTag == null){
				throw new IllegalStateException("IllegalState, refresh the kiiobject before call this method");
			}
			
			request.setHeader("If-Match",eTag);
		}
		
		Log.v("KiiObject", "request body: " + bodyString);
		StringEntity entity = new StringEntity(bodyString,"UTF8");
		entity.setContentType("application/json");
		
		((HttpEntityEnclosingRequestBase)request).setEntity(entity);
		
		ApiResponse response = KiiCloudEngine.httpRequest(request);
		
		// The stored eTag is replaced by whatever the response carries, even before the body is
		// parsed.
		this.eTag = response.eTag;
		JSONObject resultJS = null;
		try {
			resultJS = new JSONObject(response.body);
			
			// The objectID in the response is optional here; an empty or missing value keeps the
			// current ID.
			String returnedId = resultJS.optString("objectID",null);
			if(!TextUtils.isEmpty(returnedId)){
				this.objectId = returnedId;
			}
			// The two update forms answer with different timestamp keys: PATCH returns _created
			// and _modified, while PUT returns only modifiedAt, so createdTime is left as it was.
			if(partialUpdate){
				this.createdTime = resultJS.getLong("_created");
				this.modifiedTime = resultJS.getLong("_modified");
			}else{
				this.modifiedTime = resultJS.getLong("modifiedAt");
			}
			// Pending changes are cleared only after a response parsed without error; a JSON
			// failure keeps them for a retry.
			this.updatedFields = new JSONObject();
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}
	/**
	 * Instantiates a new kii object.
	 *
	 * @param scope the scope
	 * @param bucketName the bucket name
	 */
	KiiObject(KiiScope scope,String bucketName)
	{
		super(null);
		// The bucket name is checked before any field is assigned, so an invalid name leaves no
		// half-built object.
		if(Utils.validateBucketName(bucketName)== false){
			throw new IllegalArgumentException("Invalid format:"+bucketName);
		}
		this.fields = new JSONObject();
		this.bucketName = bucketName;
		// A null scope means an application-scope bucket; see buildObjectsPath.
		this.scope = scope;
		
	}
	
	public static KiiObject createByUri(Uri uri){
		return new KiiObject(uri);
	}
	
	/**
	 * Instantiates a new kii object.
	 *
	 * @param uri the uri
	 */
	KiiObject(Uri uri)
	{
		super(null);
		if(uri == null){
			throw new IllegalArgumentException("Input uri is null");
		}
		String scheme = uri.getScheme();
		List<String> pathSegments = uri.getPathSegments();
		if("kiicloud".equals(scheme) == false){ 
			throw new IllegalArgumentException("Do not support this uri:"+uri);
		}
		
		String parentScopeName = uri.getAuthority();
		
		// The authority names the parent scope; the path segments hold the rest.
		if("buckets".equals(parentScopeName)){
			//kiicloud://buckets/{bucket_id}/objects/{object_id}
			if(pathSegments.size() != 3){
				throw new IllegalArgumentException("Do not support this uri:"+uri);
			}
			if("objects".equals(pathSegments.get(1)) == false){
				throw new IllegalArgumentException("Do not support this uri:"+uri);
			}
			
			// Application scope is shown by a null scope, the same as in buildObjectsPath.
			this.scope = null;
			
			this.bucketName = pathSegments.get(0);
			this.objectId = pathSegments.get(2);
		}else if("users".equals(parentScopeName)){
			//kiicloud://users/{user_id}/buckets/{bucket_id}/objects/{object_id}
			if(pathSegments.size() != 5){
				throw new IllegalArgumentException("Do not support this uri:"+uri);
			}
			if("buckets".equals(pathSegments.get(1)) == false){
				throw new IllegalArgumentException("Do not support this uri:"+uri);
			}
			
			if("objects".equals(pathSegments.get(3)) == false){
				throw new IllegalArgumentException("Do not support this uri:"+uri);
			}
			
			String parentScopeUri = Utils.path("kiicloud://","users",pathSegments.get(0));
			this.scope = KiiUser.createByUri(Uri.parse(parentScopeUri));
			
			this.bucketName = pathSegments.get(2);
			this.objectId = pathSegments.get(4);
		}else if("groups".equals(parentScopeName)){
			//kiicloud://groups/{group_id}/buckets/{bucket_id}/objects/{object_id}
			if(pathSegments.size() != 5){
				throw new IllegalArgumentException("Do not support this uri:"+uri);
			}
			if("buckets".equals(pathSegments.get(1)) == false){
				throw new IllegalArgumentException("Do not support this uri:"+uri);
			}
			
			if("objects".equals(pathSegments.get(3)) == false){
				throw new IllegalArgumentException("Do not support this uri:"+uri);
			}
			
			String parentScopeUri = Utils.path("kiicloud://","groups",pathSegments.get(0));
			this.scope = KiiGroup.createByUri(Uri.parse(parentScopeUri));
			
			this.bucketName = pathSegments.get(2);
			this.objectId = pathSegments.get(4);
		}
		
		
		// An authority other than the three handled ones falls through with bucketName and
		// objectId left null, and no exception is thrown.
		this.fields = new JSONObject();
		
	}

	/**
	 * Instantiates a new kii object.
	 *
	 * @param scope the scope
	 * @param bucketName the bucket name
	 * @param fields the fields
	 */
	KiiObject(KiiScope scope,String bucketName,JSONObject fields){
		// Used for objects whose JSON already comes from the server; _id, _modified, _created and
		// _version must all be present, or a RuntimeException wraps the JSONException.
		super(fields, null);
		if(Utils.validateBucketName(bucketName)== false){
			throw new IllegalArgumentException("Invalid format:"+bucketName);
		}
		this.bucketName = bucketName;
		this.scope = scope;
		try {
			this.objectId = fields.getString("_id");
			this.modifiedTime = fields.getLong("_modified");
			this.createdTime = fields.getLong("_created");
			this.eTag = fields.getString("_version");
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error!",e);
		}
		
	}
	
	/**
	 * Builds the app url.
	 *
	 * @return the string
	 */
    private String buildAppUrl() {
        // Produces base/apps/{appId}/ followed by the scope path, for example
        // base/apps/a1/groups/g1/buckets/b1/objects.
        return Utils.path(Kii.getBaseURL(),"apps",Kii.getAppId(),buildObjectsPath());
    }

    /**
     * Builds the objects path.
     *
     * @return the string
     */
    private String buildObjectsPath() {
    	String objectsPath = null;
        // A null scope maps to the application-level bucket path, without any owner segment.
        if (scope == null) {
        	objectsPath =  Utils.path("buckets",bucketName,"objects");
        } else {
            if (scope instanceof KiiGroup) {
            	objectsPath =  Utils.path("groups", requireGroupId((KiiGroup)scope),
            			"buckets",bucketName,"objects");
            } else if (scope instanceof KiiUser) {
            	objectsPath =  Utils.path("users",requireUserId((KiiUser)scope), 
            			"buckets",bucketName,"objects");
            } else {
                // shouldn't happen
                throw new IllegalStateException("Unknown scope");
            }

        }
        return objectsPath;
    }

    
    /**
     * Reset.
     */
    private void reset(){

    	// Clears identity, location and version; the deleted flag is set separately by delete.
    	this.fields  = new JSONObject();
        this.objectId = null;
        this.bucketName = null;
        this.scope = null;
        
        //reset timestamps and eTag
        this.createdTime = -1;
        this.modifiedTime = -1;
        this.eTag = null;
    }

	/**
	 * Checks if is deleted.
	 *
	 * @return true, if is deleted
	 */
	boolean isDeleted()
	{
		// Set only by a successful delete().
		return this.deleted;
	}

	/**
	 * Acl.
	 *
	 * @return the kii acl
	 */
	public KiiACL acl()
	{
		return new KiiACL(this);
	}

	/**
	 * _ bucket.
	 * get bucket name
	 * 
	 * @return
	 *     bucket name
	 */
	String getBucketName()
	{
		return this.bucketName;
	}

	/**
	 * get object id
	 * 
	 * @return object id return null if no object id is set
	 */
	protected String getObjectId()
	{
		return this.objectId;
	}

	/**
	 * _object url.
	 * build  url
	 * 
	 * @return string,url of this object
	 */
	String buildObjectUrl() {
		String objectId = getObjectId();
		// An empty ID counts as unsaved, so no URL can be built yet.
		if(TextUtils.isEmpty(objectId)) {
			throw new IllegalStateException("Missing unique identifier");
		}
		return Utils.path(buildAppUrl(), objectId);
	}
	
	
	/**
	 * Delete.
	 *
	 * @param callback the callback
	 * @return the int
	 */
	public int delete(KiiObjectCallBack callback){
		// Operation flag 1 marks delete; no result object is passed, so the callback gets only a
		// possible exception.
		return DoneCallBackActionStarter.start(new DeleteTask(this, 1, callback));
	}
	
	/**
	 * Delete.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws BadRequestException the bad request exception
	 * @throws UnauthorizedException the unauthorized exception
	 * @throws ForbiddenException the forbidden exception
	 * @throws ConflictException the conflict exception
	 * @throws NotFoundException the not found exception
	 * @throws UndefinedException the undefined exception
	 */
	public void delete() throws IOException, BadRequestException, UnauthorizedException,  ForbiddenException, ConflictException, NotFoundException, UndefinedException{
		// Bucket name and object ID are checked before the network call, so an unsaved object
		// fails locally.
		Utils.checkInitialize(false);
		
		String bucketName = this.getBucketName();
		if(TextUtils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}
	
		String objectId = this.getObjectId();
		if(TextUtils.isEmpty(objectId)) {
			throw new IllegalStateException("Missing unique identifier");
		}
		String objectRef = Utils.path(buildAppUrl(), objectId);
		
		HttpDelete request = new HttpDelete(objectRef);
    	KiiCloudEngine.setAuthBearer(request);
		// X-Kii-AppID & X-Kii-AppKey, default
    	request.setHeader("X-Kii-AppID", Kii.getAppId());
    	request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		// send request ...
		KiiCloudEngine.httpRequest(request);
		 //reset
        this.reset();
		this.deleted = true;
	}

	/**
	 * Gets the created time.
	 *
	 * @return the created time
	 */
	public long getCreatedTime()
	{
		return this.createdTime;
	}
	
	/**
	 * Gets the modifed time.
	 *
	 * @return the modifed time
	 */
	public long getModifedTime()
	{
		return this.modifiedTime;
	}
	
	/**
	 * Refresh.
	 *
	 * @param callback the callback
	 * @return the int
	 */
	public int refresh(KiiObjectCallBack callback){
		// Operation flag 2 marks refresh; the object itself is the result handed to the callback.
		return DoneCallBackActionStarter.start(new RefreshTask(this, 2, callback, this));
	}
	
	/**
	 * Refresh.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws BadRequestException the bad request exception
	 * @throws UnauthorizedException the unauthorized exception
	 * @throws ForbiddenException the forbidden exception
	 * @throws ConflictException the conflict exception
	 * @throws NotFoundException the not found exception
	 * @throws UndefinedException the undefined exception
	 */
	public void refresh() throws IOException, BadRequestException, UnauthorizedException, ForbiddenException, ConflictException, NotFoundException, UndefinedException{
		Utils.checkInitialize(false);
		
		String bucketName = this.getBucketName();
		if(TextUtils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}
	
		
		String objectId = this.getObjectId();
		if(TextUtils.isEmpty(objectId)) {
			throw new IllegalStateException("Missing unique identifier");
		}
		String objectRef = Utils.path(buildAppUrl(), objectId);
		HttpGet request = new HttpGet(objectRef);

		KiiCloudEngine.setAuthBearer(request);
		// X-Kii-AppID & X-Kii-AppKey, default
    	request.setHeader("X-Kii-AppID", Kii.getAppId());
    	request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		// send request ...
		 ApiResponse response = KiiCloudEngine.httpRequest(request);
		 // The new eTag enables later conditional updates through sendObject.
		 this.eTag = response.eTag;
		 JSONObject returnFields;
		try {
			returnFields = new JSONObject(response.body);
			// Local fields are replaced entirely by the server copy, including any unsaved local
			// changes, which the next partial update then no longer sends.
			this.fields = returnFields;
			this.updatedFields = new JSONObject();
			this.createdTime = returnFields.getLong("_created");
			// When the server sends no _modified key, the modified time falls back to the created
			// time, so it is never left at -1 after a successful parse.
			this.modifiedTime = returnFields.optLong("_modified", -1);
			if(this.modifiedTime == -1){
				this.modifiedTime = this.createdTime;
			}
			
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * Save.
	 *
	 * @param callback the callback
	 * @return the int
	 */
	public int save(KiiObjectCallBack callback){
		// Operation flag 0 is shared by every save variant.
		return DoneCallBackActionStarter.start(new SaveTask(this, 0, callback, this));
	}
	
	/**
	 * Save.
	 *
	 * @param callback the callback
	 * @param checkETag the check e tag
	 * @return the int
	 */
	public int save(KiiObjectCallBack callback,boolean checkETag){
		return DoneCallBackActionStarter.start(new ETagSaveTask(this, 0, callback, this, checkETag));
	}

	/**
	 * Save.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws BadRequestException the bad request exception
	 * @throws ConflictException the conflict exception
	 * @throws ForbiddenException the forbidden exception
	 * @throws NotFoundException the not found exception
	 * @throws UnauthorizedException the unauthorized exception
	 * @throws UndefinedException the undefined exception
	 */
	public void save() throws IOException, BadRequestException, ConflictException, ForbiddenException, NotFoundException, UnauthorizedException, UndefinedException{
		//check scope,create groups if need
		this.ensureScope();
		
		// An empty object ID means the object has not been created on the server yet, so it is
		// POSTed instead of updated.
		boolean isCreateNewObject = TextUtils.isEmpty(this.getObjectId());
		if(isCreateNewObject){
			this.create();
		}else{
			//update object
			this.sendObject(true,true);
		}
	}
	
	/**
	 * Save.
	 *
	 * @param checkETag the check e tag
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws BadRequestException the bad request exception
	 * @throws ConflictException the conflict exception
	 * @throws ForbiddenException the forbidden exception
	 * @throws NotFoundException the not found exception
	 * @throws UnauthorizedException the unauthorized exception
	 * @throws UndefinedException the undefined exception
	 */
	public void save(boolean checkETag) throws IOException, BadRequestException, ConflictException, ForbiddenException, NotFoundException, UnauthorizedException, UndefinedException{
		//check scope,create groups if need
		this.ensureScope();
		
		// Same branching as save(), with the ETag mode chosen by the caller.
		boolean isCreateNewObject = TextUtils.isEmpty(this.getObjectId());
		if(isCreateNewObject){
			this.create();
		}else{
			//update object
			this.sendObject(true,checkETag);
		}
	}

	/**
	 * save all fields to cloud server
	 * 
	 * @param callback  Callback will be invoked while finishing task.operation
	 * 
	 */
	public int saveAllFields(KiiObjectCallBack callback,boolean checkETag){
		// Async form of saveAllFields(boolean), which sends the full field set and not only the
		// changed ones.
		return DoneCallBackActionStarter.start(new SaveAllFieldsTask(this, 0, callback, this, checkETag));
	}

	/**
	 * Save all fields.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws BadRequestException the bad request exception
	 * @throws ConflictException the conflict exception
	 * @throws ForbiddenException the forbidden exception
	 * @throws NotFoundException the not found exception
	 * @throws UnauthorizedException the unauthorized exception
	 * @throws UndefinedException the undefined exception
	 */
	public void saveAllFields(boolean checkETag) throws IOException, BadRequestException, ConflictException, ForbiddenException, NotFoundException, UnauthorizedException, UndefinedException{
		//check scope,create groups if need
		this.ensureScope();
		
		// For an existing object, sendObject(false, ...) performs a full PUT of all fields.
		boolean isCreateNewObject = TextUtils.isEmpty(this.getObjectId());
		if(isCreateNewObject){
			this.create();
		}else{
			//update object
			this.sendObject(false,checkETag);
		}
	}
	
	/**
	 * Ensure scope.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws BadRequestException the bad request exception
	 * @throws ConflictException the conflict exception
	 * @throws ForbiddenException the forbidden exception
	 * @throws NotFoundException the not found exception
	 * @throws UnauthorizedException the unauthorized exception
	 * @throws UndefinedException the undefined exception
	 */
	private void ensureScope() throws IOException, BadRequestException, ConflictException, ForbiddenException, NotFoundException, UnauthorizedException, UndefinedException{
		//check scope
		
		if(this.scope != null){
			// Only group scopes can be created on the fly; user scopes must already hold an ID.
			if(this.scope instanceof KiiGroup){
				KiiGroup group = (KiiGroup) this.scope;
				String groupID = group.getGroupId();
				if(groupID == null){
					//if group has not be saved, save it now
					try {
						// Saving the group assigns its ID, which buildObjectsPath needs to form
						// the object path.
						group.save();
					} catch (GroupOperationException e) {
						// Group failures are rethrown through Utils.throwException instead of as
						// GroupOperationException.
						Utils.throwException(e);
					}
					
				}
				
			}else if(this.scope instanceof KiiUser){
				String userId = ((KiiUser) this.scope).getUserId();
				if(TextUtils.isEmpty(userId)){
					throw new RuntimeException("Scope of a user scope object can not be null");
				}
			}else{
				throw new RuntimeException("scope is other than user/group/application");
			}
		}
		

	}
	
	/**
	 * Creates the.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws BadRequestException the bad request exception
	 * @throws UnauthorizedException the unauthorized exception
	 * @throws ForbiddenException the forbidden exception
	 * @throws ConflictException the conflict exception
	 * @throws NotFoundException the not found exception
	 * @throws UndefinedException the undefined exception
	 */
	private void create() throws IOException, BadRequestException, UnauthorizedException,  ForbiddenException, ConflictException, NotFoundException, UndefinedException{
		// A create POSTs to the collection URL; the server assigns objectID.
		Utils.checkInitialize(false);
		
		String appUrl = buildAppUrl();

    	HttpPost request = new HttpPost(appUrl);
    	KiiCloudEngine.setAuthBearer(request);
    	request.setHeader("X-Kii-AppID", Kii.getAppId());
    	request.setHeader("X-Kii-AppKey", Kii.getAppKey());
    	
    	
    	// set fields
		
    	String bodyString = this.fields.toString();
    	Log.v("KiiObject", "request body: " + bodyString);
    	StringEntity entity = new StringEntity(bodyString,"UTF8");
    	entity.setContentType("application/json");
		request.setEntity(entity);
		
		ApiResponse response = KiiCloudEngine.httpRequest(request);
		this.eTag = response.eTag;
		JSONObject resultJS = null;
		try {
			resultJS = new JSONObject(response.body);
			// Unlike sendObject, objectID is required here, and a missing value ends in
			// IllegalKiiBaseObjectFormatException.
			this.objectId = resultJS.getString("objectID");
			this.createdTime = resultJS.getLong("createdAt");
			// When the server sends no updatedAt, the modified time falls back to createdAt.
			this.modifiedTime = resultJS.optLong("updatedAt", -1);
			if(this.modifiedTime == -1){
				this.modifiedTime = this.createdTime;
			}
			// Every field went out with the create, so the next partial update starts empty.
			this.updatedFields = new JSONObject();
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	} 

	/* (non-Javadoc)
	 * @see com.brivelor.cloud.storage.KiiBaseObject#set(java.lang.String, org.json.JSONObject)
	 */
	@Override
	public void set(String key, JSONObject value) {
		// The key is checked before any write; the value goes into both maps so a later PATCH
		// includes it.
		this.checkKey(key);
		if(value == null){
			throw new IllegalArgumentException("Value canot be null.");
		}
		try {
			this.fields.put(key, value);
			this.updatedFields.put(key, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * Return URI like below:<br />
	 * kiicloud://buckets/{bucket_id}/objects/{object_id}<br />
	 * that contains whole information of this object so you can reference this KiiObject instance regardless 
	 * Application ID, Application Key, Site/Environment.
	 * 
	 * @return
	 *     whole information include scope identifier,bucket name, and object id if it is available.
	 */
	public Uri toUri() {
		// check object id
		String objectId = getObjectId();
		Uri uri = null;
		// The method returns null when the object has no ID yet, and does not throw.
		if(Utils.isEmpty(objectId) == false){
			// check bucket name
			String bucketName = getBucketName();
			if(Utils.isEmpty(bucketName)){
				throw new IllegalStateException("Missing entity type");
			}
			uri = Uri.parse(Utils.path("kiicloud://", buildObjectsPath(), this.objectId));
		}
		return uri;
	}

	/**
	 * Background task for save(callback, checkETag); it runs save(boolean) on owner and reports
	 * through the callback.
	 */
	static class ETagSaveTask extends KiiObjectRefreshAsyncTask{

		ETagSaveTask(final KiiObject _owner,
				final int _operationFlag,
				final KiiObjectCallBack _callback,
				final KiiObject _result,
				final boolean _check)
			{
			super(_operationFlag, _callback);
			owner = _owner;
			result = _result;
			checkETag =_check;
		}

		final KiiObject owner;
		final KiiObject result;
		final boolean checkETag;
		@Override
		public TaskResult executeTask() {
			TaskResult taskResult = new TaskResult();
			taskResult.result=result;
			// Every exception is stored in the result instead of thrown, so the callback always
			// receives a TaskResult.
			try {
				owner.save(checkETag);
			} catch (Exception e) {
				taskResult.exception= e;
			}
			return taskResult;
		
		}
	}

	/**
	 * Background task for saveAllFields(callback, checkETag); it runs the full-field save on owner.
	 */
	static class SaveAllFieldsTask extends KiiObjectRefreshAsyncTask{

		SaveAllFieldsTask(final KiiObject _owner,
				final int _operationFlag,
				final KiiObjectCallBack _callback,
				final KiiObject _result,
				final boolean _check)
			{
			super(_operationFlag, _callback);
			owner = _owner;
			result = _result;
			checkETag =_check;
		}

		final KiiObject owner;
		final KiiObject result;
		final boolean checkETag;
		@Override
		public TaskResult executeTask() {
			TaskResult taskResult = new TaskResult();
			taskResult.result=result;
			// Exceptions are captured in the TaskResult for the callback instead of propagating off
			// the worker.
			try {
				owner.saveAllFields(checkETag);
			} catch (Exception e) {
				taskResult.exception= e;
			}
			return taskResult;
		
		}
	}

	/**
	 * Background task for save(callback); it runs the no-argument save on owner.
	 */
	static class SaveTask extends KiiObjectRefreshAsyncTask{

		SaveTask(final KiiObject _owner,
				final int _operationFlag,
				final KiiObjectCallBack _callback,
				final KiiObject _result)
			{
			super(_operationFlag, _callback);
			owner = _owner;
			result = _result;
		}

		final KiiObject owner;
		final KiiObject result;
		@Override
		public TaskResult executeTask() {
			TaskResult taskResult = new TaskResult();
			taskResult.result=result;
			// Failures are stored in the TaskResult; result is set beforehand, so it is present even
			// on error.
			try {
				owner.save();
			} catch (Exception e) {
				taskResult.exception= e;
			}
			return taskResult;
		
		}
	}

	/**
	 * Background task for delete(callback); no result object is set, only a possible exception.
	 */
	static class DeleteTask extends KiiObjectRefreshAsyncTask{

		DeleteTask(final KiiObject _owner,
				final int _operationFlag,
				final KiiObjectCallBack _callback)
			{
			super(_operationFlag, _callback);
			owner = _owner;
		}

		final KiiObject owner;
		@Override
		public TaskResult executeTask() {
			TaskResult taskResult = new TaskResult();
			// Any failure reaches the callback through taskResult.exception.
			try {
				owner.delete();
			} catch (Exception e) {
				taskResult.exception= e;
			}
			return taskResult;
		}
	}

	/**
	 * Background task for refresh(callback); after a successful refresh, result holds the updated
	 * object.
	 */
	static class RefreshTask extends KiiObjectRefreshAsyncTask {

		RefreshTask(final KiiObject _owner, final int _operationFlag,
				final KiiObjectCallBack _callback, final KiiObject _result) {
			super(_operationFlag, _callback);
			owner = _owner;
			result = _result;
		}

		final KiiObject owner;
		final KiiObject result;

		@Override
		public TaskResult executeTask() {
			TaskResult taskResult = new TaskResult();
			taskResult.result = result;
			// Errors are captured instead of thrown, so the callback always receives a TaskResult.
			try {
				owner.refresh();
			} catch (Exception e) {
				taskResult.exception = e;
			}
			return taskResult;
		}
	}
}
