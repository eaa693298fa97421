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

import java.io.File;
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
 * A file bucket always belongs to the user who was logged in when it was created. On the server
 * its objects live in a user-scoped bucket named "sync:" + name, and its trash in "sync.trash:" +
 * name.
 */
public final class KiiFileBucket implements KiiBaseBucket {
    private String name = null;
    private KiiUser owner = null;

    /**
     * The owner is captured here, so later operations still use this user even if a different user
     * logs in afterwards. Creating a bucket with no logged-in user throws IllegalStateException.
     */
    KiiFileBucket(String bucketName) {
        if (!isValidFileBucketName(bucketName)) {
            throw new IllegalArgumentException(
                    "KiiFileBucket name canot be include '-' and length must less than 65 character."
                    );
        }
        this.name = bucketName;
        KiiUser owner = KiiUser.getCurrentUser();
        if (owner == null) {
            throw new IllegalStateException("No login user");
        }
        this.owner = owner;
    }
    
    /**
     * Throws IllegalStateException if the user has no ID yet.
     */
    static String getUserId(KiiUser user) {
        String userId = user.getUserId();
        if (userId == null) {
            throw new IllegalStateException("No login user");
        }
        return userId;
    }
    

    /**
     * Get URL of KiiFileBucket in server.
     *
     * @param user  owner of the bucket
     * @param fileBucketName  Bucket name that KiiFile working on
     *
     * @return URL of KiiFileBucket
     */
    static String buildBucketUrl(KiiUser user, String fileBucketName) {
        return Utils.path(Kii.getBaseURL(), "apps",
                Kii.getAppId(), "users", getUserId(user), "buckets", fileBucketName);
    }
    
    /**
     * Checks if a file bucket name is valid or not.
     * 
     * @param fileBucketName
     *            KiiFileBucket name
     * @return If the name is valid or invalid.
     */
    public static boolean isValidFileBucketName(String fileBucketName) {
        return !TextUtils.isEmpty(fileBucketName)
        		&& Utils.validateFileBucketName(fileBucketName);
    }
    
    /**
     * Points at the "sync:" bucket, never the trash. delete and query pick between the two
     * prefixes themselves based on the trashed flag.
     */
    String getBucketPath() {
        return KiiFileBucket.buildBucketUrl(owner, "sync:" + name);
    }
    
    /**
     * Gets ACL for this KiiFileBucket.
     * 
     * @return KiiACL for this Bucket.
     */
    public KiiACL acl() {
        return new KiiACL(this);
    }
    
    /**
     * Gets the KiiFileBucket name String.
     * 
     * @return KiiFileBucket name String
     */
    String getName() {
        return name;
    }
    
    /**
     * Deletes the bucket or its trash asynchronously.
     * 
     * @param callback
     *            the callback to receive event from the method
     * @param trashed
     *            true deletes the trash of this bucket, false deletes the bucket itself
     * @return the requested ID
     */
    public int delete(KiiBucketCallBack<KiiFileBucket> callback, final boolean trashed) {
        BucketTask<KiiFileBucket> task = new BucketTask<KiiFileBucket>(1, callback) {

            @Override
            public BucketTaskResult<KiiFileBucket> executeTask() {
                BucketTaskResult<KiiFileBucket> result = new BucketTaskResult<KiiFileBucket>();
                try {
                    KiiFileBucket.this.delete(trashed);
                } catch (Exception e) {
                    result.exception = e;
                }
                return result;
            }

        };
        return new BucketTaskExecutor<KiiFileBucket>().execute(task);
    }
    
    /**
     * Deletes the bucket or its trash.
     * 
     * @param trashed
     *            true deletes the trash of this bucket, false deletes the bucket itself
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
    public void delete(boolean trashed) throws IOException, BadRequestException, 
        ConflictException, ForbiddenException, NotFoundException, 
        UnauthorizedException, UndefinedException {
        Utils.checkInitialize(false);
        
        String bucketName;
        // The prefix picks the target: "sync.trash:" for the trash, "sync:" for the live bucket.
        // For example, a bucket named photos is deleted at .../buckets/sync:photos.
        if (trashed) {
            bucketName = "sync.trash:" + name;
        } else {
            bucketName = "sync:" + name;
        }
        String requestUrl = KiiFileBucket.buildBucketUrl(owner, bucketName);
        requestUrl = Utils.path(requestUrl);
        HttpDelete httpDelete = new HttpDelete(requestUrl);
        
        httpDelete.setHeader("X-Kii-AppID", Kii.getAppId());
        httpDelete.setHeader("X-Kii-AppKey", Kii.getAppKey());
        
        KiiCloudEngine.setAuthBearer(httpDelete);
        
        KiiCloudEngine.httpRequest(httpDelete);
    }
    
    /**
     * Creates a new KiiFile in this bucket.
     * 
     * @return KiiFile instance
     */
    public KiiFile file() {
    	// Files are created with the "sync:" prefixed name, matching getBucketPath, so they go
    	// into the live bucket and not the trash.
    	return new KiiFile(owner, "sync:" + name);
    }
    
    /**
     * Creates a new KiiFile in this bucket.
     *
     * @param file  the file that the object body is pointing to
     * 
     * @return KiiFile instance
     */
    public KiiFile file(File file) throws IOException {
    	return new KiiFile(owner, file, "sync:" + name);
    }
    
    /**
     * Queries files in this bucket or its trash asynchronously.
     * 
     * @param callback
     *            callback to receive events from this method
     * @param query
     *            KiiQuery instance
     * @param trashed
     *            trash mode, true means query from trash, false means query from normal bucket
     * @return requested ID
     */
    public int query(KiiQueryCallBack<KiiFile> callback, final KiiQuery query, final boolean trashed) {
        QueryTask<KiiFile> task = new QueryTask<KiiFile>(1, callback) {

            @Override
            public QueryTaskResult<KiiFile> executeTask() {
                QueryTaskResult<KiiFile> result = new QueryTaskResult<KiiFile>();
                try {
                    result.returningObject = KiiFileBucket.this.query(query, trashed);
                } catch (Exception e) {
                    result.exception = e;
                }
                return result;
            }

        };
        return new QueryTaskExecutor<KiiFile>().execute(task);
    }
    
    /**
     * Queries files in this bucket or its trash. A null query queries all files.
     * 
     * @param query
     *            KiiQuery instance
     * @param trashed
     *            trash mode, true means query from trash,false means query from normal bucket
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
    public KiiQueryResult<KiiFile> query(KiiQuery query, boolean trashed) throws IOException,
        BadRequestException, UnauthorizedException, ForbiddenException, ConflictException, 
        NotFoundException, UndefinedException {
        Utils.checkInitialize(false);
        
        String bucketName;
        // Uses the same prefix choice as delete, so a trashed query goes to
        // .../buckets/sync.trash:{name}/query.
        if (trashed) {
            bucketName = "sync.trash:" + name;
        } else {
            bucketName = "sync:" + name;
        }
        String bucketPath = KiiFileBucket.buildBucketUrl(owner, bucketName);
        String requestUrl = Utils.path(bucketPath, "query");
        HttpPost request = new HttpPost(requestUrl);
        KiiCloudEngine.setAuthBearer(request);
        
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        
        try {
            KiiQuery aQuery;
            if (query == null) {
                aQuery = new KiiQuery(null);
            } else {
                aQuery = query;
            }
            Log.v("KiiFileBucket", "query: " + aQuery.toString());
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
            
            Log.v("KiiFileBucket", "nextPaginationKey: " + nextPaginationKey);
            Log.v("KiiFileBucket", "count of result: " + resultsArray.length());
            
            List<KiiFile> results = new ArrayList<KiiFile>();
            for (int i = 0; i < resultsArray.length(); i++) {
                JSONObject fileJson = resultsArray.getJSONObject(i);
                // Each KiiFile gets the prefixed bucket name, so files read from the trash keep
                // the "sync.trash:" name.
                results.add(new KiiFile(owner, bucketName, fileJson));
            }
            // The trashed flag is passed on to the result, so it stays in the same mode, live
            // bucket or trash.
            return new KiiQueryResult<KiiFile>(aQuery, results,
                    nextPaginationKey, this, trashed);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e
                    .getMessage());
        }
    }
}
