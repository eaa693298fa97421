package com.brivelor.cloud.storage;

import android.text.TextUtils;

import com.brivelor.cloud.async.executor.BucketTask;
import com.brivelor.cloud.async.executor.BucketTaskExecutor;
import com.brivelor.cloud.async.executor.BucketTaskResult;
import com.brivelor.cloud.async.executor.QueryTask;
import com.brivelor.cloud.async.executor.QueryTaskExecutor;
import com.brivelor.cloud.async.executor.QueryTaskResult;
import com.brivelor.cloud.storage.callback.KiiBucketCallBack;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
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
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bucket of KiiObjects. The scope decides its server path: null means the app scope, otherwise
 * it must be a KiiUser or a KiiGroup.
 */
public final class KiiBucket implements KiiBaseBucket {
    private KiiScope scope = null;
    private String name = null;
    
    KiiBucket(KiiScope scope, String bucketName) {
        
        // The error message only mentions null, but this also rejects empty names and names that
        // fail Utils.validateBucketName.
        if (!isValidBucketName(bucketName)) {
            throw new IllegalArgumentException("bucketName canot be null.");
        }
        this.scope = scope;
        this.name = bucketName;
    }
    
    /**
     * A group that has no ID yet is saved first so it gets one. A failed save is passed to
     * Utils.throwException and then the ID is read again.
     */
    private String getGroupId(KiiGroup group) throws IOException, BadRequestException, 
        ConflictException, ForbiddenException, NotFoundException, 
        UnauthorizedException, UndefinedException {
        String groupId = group.getGroupId();
        if (groupId == null) {
            // need to create new object.
            try {
                group.save();
            } catch (GroupOperationException e) {
                Utils.throwException(e);
            }
            groupId = group.getGroupId();
        }
        return groupId;
    }
    
    private String getUserId(KiiUser user) {
        String uid = user.getUserId();
        if (uid == null) {
            throw new IllegalStateException("No login user");
        }
        return uid;
    }
    
    private String getQueryPath() throws IOException, BadRequestException, 
        ConflictException, ForbiddenException, NotFoundException, 
        UnauthorizedException, UndefinedException {
        return Utils.path(getBucketPath(), "query");
    }
    
    /**
     * Checks if a bucket name is valid or not.
     * 
     * @param bucketName
     *            KiiBucket name
     * @return If the name is valid or invalid.
     */
    public static boolean isValidBucketName(String bucketName) {
        return !TextUtils.isEmpty(bucketName)
                && Utils.validateBucketName(bucketName);
    }
    
    /**
     * Builds the bucket URL for the scope: apps/{appId}/buckets/{name},
     * apps/{appId}/users/{uid}/buckets/{name} or apps/{appId}/groups/{groupId}/buckets/{name}. For
     * a group with no ID this can send a network request to save it.
     */
    String getBucketPath() throws IOException, BadRequestException, 
                                ConflictException, ForbiddenException, 
                                NotFoundException, UnauthorizedException, 
                                UndefinedException {
        String bucketPath;
        if (scope == null) {
            bucketPath = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "buckets", name);
        } else {
            if (scope instanceof KiiUser) {
                String uid = getUserId((KiiUser) scope);
                bucketPath = Utils.path(Kii.getBaseURL(), "apps",
                        Kii.getAppId(), "users", uid, "buckets", name);
            } else if (scope instanceof KiiGroup) {
                String groupId = getGroupId((KiiGroup)scope);
                bucketPath = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), 
                        "groups", groupId, "buckets", name);
                
            } else {
                throw new IllegalStateException("Unknown scope");
            }
        }
        return bucketPath;
    }
    
    /**
     * Gets ACL for this KiiBucket.
     * 
     * @return KiiACL for this Bucket.
     */
    public KiiACL acl() {
        return new KiiACL(this);
    }
    
    String getName() {
        return name;
    }
    
    /**
     * Deletes the bucket with its objects asynchronously.
     * 
     * @param callback
     *            the callback to receive event from the method
     * @return the requested ID
     */
    public int delete(KiiBucketCallBack<KiiBucket> callback) {
        // The task stores the exception in the result instead of throwing it, so the callback
        // receives errors from the blocking delete().
        BucketTask<KiiBucket> task = new BucketTask<KiiBucket>(1, callback) {

            @Override
            public BucketTaskResult<KiiBucket> executeTask() {
                BucketTaskResult<KiiBucket> result = new BucketTaskResult<KiiBucket>();
                try {
                    KiiBucket.this.delete();
                } catch (Exception e) {
                    result.exception = e;
                }
                return result;
            }

        };
        return new BucketTaskExecutor<KiiBucket>().execute(task);
    }
    
    /**
     * Deletes the bucket with its objects.
     * 
     * @throws IOException
     *             thrown when network connection error.
     * @throws BadRequestException
     *             thrown when receiving Bad Request result.
     * @throws ConflictException
     *             thrown when receiving Conflict result.
     * @throws ForbiddenException
     *             thrown when receiving Forbidden result.
     * @throws NotFoundException
     *             thrown when receiving Not Found result.
     * @throws UnauthorizedException
     *             thrown when receiving Unauthorized result.
     * @throws UndefinedException
     *             thrown when receiving undefined status code result.
     */
    public void delete() throws IOException, BadRequestException, 
        ConflictException, ForbiddenException, NotFoundException, 
        UnauthorizedException, UndefinedException {
        Utils.checkInitialize(false);
        
        String requestUrl = getBucketPath();
        HttpDelete httpDelete = new HttpDelete(requestUrl);
        
        httpDelete.setHeader("X-Kii-AppID", Kii.getAppId());
        httpDelete.setHeader("X-Kii-AppKey", Kii.getAppKey());
        
        KiiCloudEngine.setAuthBearer(httpDelete);
        
        KiiCloudEngine.httpRequest(httpDelete);
    }
    
    /**
     * Creates a new KiiObject in the scope of this bucket.
     * 
     * @return KiiObject instance
     */
    public KiiObject object() {
        return new KiiObject(scope, name);
    }
    
    /**
     * Queries objects in this bucket asynchronously.
     * 
     * @param callback
     *            callback to receive events from this method
     * @param query
     *            KiiQuery instance
     * @return requested ID
     */
    public int query(KiiQueryCallBack<KiiObject> callback,
    		final KiiQuery query) {
        // Same pattern as the async delete: the query result or the exception goes to the callback
        // through the result object.
        QueryTask<KiiObject> task = new QueryTask<KiiObject>(1, callback) {

            @Override
            public QueryTaskResult<KiiObject> executeTask() {
                QueryTaskResult<KiiObject> result = new QueryTaskResult<KiiObject>();
                try {
                    result.returningObject = KiiBucket.this.query(query);
                } catch (Exception e) {
                    result.exception = e;
                }
                return result;
            }

        };
        return new QueryTaskExecutor<KiiObject>().execute(task);
    }
    
    /**
     * Queries objects in this bucket. A null query queries all objects.
     * 
     * @param query
     *            KiiQuery instance
     * @return KiiQueryResult instance
     * @throws IOException
     *             thrown when network connection error.
     * @throws BadRequestException
     *             thrown when receiving Bad Request result.
     * @throws ConflictException
     *             thrown when receiving Conflict result.
     * @throws ForbiddenException
     *             thrown when receiving Forbidden result.
     * @throws NotFoundException
     *             thrown when receiving Not Found result.
     * @throws UnauthorizedException
     *             thrown when receiving Unauthorized result.
     * @throws UndefinedException
     *             thrown when receiving undefined status code result.
     * @throws IllegalKiiBaseObjectFormatException
     *             thrown when received server returns illegal format result.
     */
    public KiiQueryResult<KiiObject> query(KiiQuery query) throws IOException, BadRequestException, 
        UnauthorizedException, ForbiddenException, ConflictException, 
        NotFoundException, UndefinedException {
        Utils.checkInitialize(false);
        
        String requestUrl = getQueryPath();
        HttpPost request = new HttpPost(requestUrl);
        KiiCloudEngine.setAuthBearer(request);
        
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        
        try {
            KiiQuery aQuery;
            // A null query is replaced by new KiiQuery(null), and that same object is passed on to
            // the KiiQueryResult.
            if(query == null){
                aQuery = new KiiQuery(null);
            } else {
                aQuery = query;
            }
            Log.v("KiiBucket", "query: " + aQuery.toString());
            StringEntity entity = new StringEntity(aQuery
                    .toString(), "UTF-8");

            entity
                    .setContentType("application/vnd.kii.QueryRequest+json");
            request.setEntity(entity);

            ApiResponse response = KiiCloudEngine.httpRequest(request);

            JSONObject resultJson = new JSONObject(response.body);
            JSONArray resultsArray = resultJson.getJSONArray("results");
            
            // optString returns an empty string, not null, when the response has no
            // nextPaginationKey.
            String nextPaginationKey = resultJson.optString("nextPaginationKey");
            
            Log.v("KiiBucket", "nextPaginationKey: " + nextPaginationKey);
            Log.v("KiiBucket", "count of result: " + resultsArray.length());
            
            List<KiiObject> results = new ArrayList<KiiObject>();
            for (int i = 0; i < resultsArray.length(); i++) {
                // Writes the bucket name into each raw result under the key
                // kii_reserver_prop_bucket before the KiiObject is built, so the response array
                // itself is changed.
                resultsArray.getJSONObject(i).put("kii_reserver_prop_bucket", name);
                JSONObject objectJson = resultsArray.getJSONObject(i);
                results.add(new KiiObject(scope, name, objectJson));
            }
            return new KiiQueryResult<KiiObject>(aQuery, results,
                    nextPaginationKey, this, false);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e
                    .getMessage());
        }
    }
}
