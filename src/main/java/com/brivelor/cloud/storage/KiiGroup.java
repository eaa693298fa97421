package com.brivelor.cloud.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.GroupOperationException;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.utils.ErrorInfo;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of users. It owns buckets like a user does and can be granted ACL actions. A group made
 * with Kii.group exists only in memory until save() creates it on the server.
 */
public final class KiiGroup implements KiiScope, KiiSubject {

    private String groupID;
    private String name;
    private String owner;
    /**
     * The constructor copies the given members into this list, so later changes to the caller's
     * list do not show here.
     */
    private final List<KiiUser> members = new ArrayList<KiiUser>();

    /**
     * Only createWithGroupId uses this. It skips the name check and leaves the name null.
     */
    private KiiGroup() {
    }

    KiiGroup(String name, List<KiiUser> members) {
        // A null or empty name is rejected.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException(ErrorInfo.KIIGROUP_NAME_NULL);
        }
        this.name = name;
        // Null members means a group with no members.
        if (members != null) {
            this.members.addAll(members);
        }
    }

    /**
     * Makes a group holding only an id; its name and owner are null until set.
     */
    static KiiGroup createWithGroupId(String groupId) {
        KiiGroup group = new KiiGroup();
        group.groupID = groupId;
        return group;
    }

    /**
     * Returns the group for a URI of the form kiicloud://groups/{group_id}.
     *
     * @param uri
     *            The URI of the group
     * @return the group, holding only its id
     */
    public static KiiGroup createByUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException(ErrorInfo.KIIGROUP_URL_IS_NULL);
        }
        List<String> segs = uri.getPathSegments();
        if (!"kiicloud".equals(uri.getScheme()) || !"groups".equals(uri.getAuthority())
                || segs.size() != 1) {
            throw new IllegalArgumentException(ErrorInfo.KIIGROUP_URI_NO_SUPPORT + uri);
        }
        return createWithGroupId(segs.get(0));
    }

    String getGroupId() {
        return groupID;
    }

    public String getGroupName() {
        return name;
    }

    /**
     * @return the user id of the owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Return the group scoped bucket with specified name. <BR>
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

    void setName(String name) {
        this.name = name;
    }

    void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Creates the group on the server, owned by the current user, with its members. A group that
     * already has an id is left as it is.
     *
     * @throws GroupOperationException
     *             when the request fails; its cause is the network, server or format error
     */
    public void save() throws GroupOperationException {
        // Groups from createByUri or from an earlier save already have an id, so calling save
        // again never creates a second group.
        if (groupID != null) {
            return;
        }
        Utils.checkInitialize(true);
        String ownerId = KiiUser.getCurrentUser().getUserId();

        HttpPost post = new HttpPost(Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "groups"));
        // The request is made with the current user's bearer token.
        KiiCloudEngine.setAuthBearer(post);
        post.setHeader("X-Kii-AppID", Kii.getAppId());
        post.setHeader("X-Kii-AppKey", Kii.getAppKey());
        try {
            JSONArray memberIds = new JSONArray();
            for (KiiUser member : members) {
                // Member ids are read at save time, not when the group was built.
                memberIds.put(member.getUserId());
            }
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("owner", ownerId);
            json.put("members", memberIds);
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("application/vnd.kii.GroupCreationRequest+json");
            post.setEntity(entity);

            ApiResponse response = KiiCloudEngine.httpRequest(post);
            // The id and the owner are set only after the response has parsed. On any failure both
            // stay as they were, so save can be tried again.
            groupID = new JSONObject(response.body).getString("groupID");
            owner = ownerId;
        } catch (IOException | AppException | JSONException e) {
            // All three failures become one GroupOperationException, with the original as its
            // cause.
            throw new GroupOperationException(e.getMessage(), e);
        }
    }
}
