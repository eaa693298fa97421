/*
 * Keeps a set of pending grant and revoke entries for one target (an object, a file, a bucket or a
 * file bucket) and sends them to the cloud as ACL requests. Entries are added or dropped locally
 * with putACLEntry and removeACLEntry, and nothing reaches the server until save runs. save sends
 * one PUT per grant and one DELETE per revoke, and drops each entry from the pending set once its
 * request returns. listACLEntries reads the server's current grants with a GET and rebuilds them
 * as entries. The callback overloads run the same work through TaskExecutor and return its task
 * id.
 */
package com.brivelor.cloud.storage;

import android.text.TextUtils;

import com.brivelor.cloud.async.task.CloudTask;
import com.brivelor.cloud.async.task.TaskExecutor;
import com.brivelor.cloud.async.task.TaskResult;
import com.brivelor.cloud.storage.callback.KiiACLCallBack;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.ACLOperationException;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kii Access Control List.
 */
public final class KiiACL {

  /**
   * Chosen by operationOf from the entry's grant flag. sendAclRequest turns GRANT into a PUT and
   * REVOKE into a DELETE.
   */
  enum ACLOperation {
    GRANT, REVOKE
  }

  /**
   * Action names as they appear in ACL URLs and as keys of the JSON returned by the list request.
   * READ_EXISTING_OBJECT and WRITE_EXISTING_OBJECT serve both objects and files, so the names
   * alone do not say which kind of target they belong to.
   */
  enum ActionName {
    CREATE_OBJECTS_IN_BUCKET, QUERY_OBJECTS_IN_BUCKET, DROP_BUCKET_WITH_ALL_CONTENT, READ_EXISTING_OBJECT,
    WRITE_EXISTING_OBJECT
  }

  /**
   * Actions applicable to objects in a bucket
   */
  public enum BucketAction implements Action {
    QUERY_OBJECTS_IN_BUCKET, CREATE_OBJECTS_IN_BUCKET, DROP_BUCKET_WITH_ALL_CONTENT
  }

  /**
   * Actions applicable to files
   */
  public enum FileAction implements Action {
    READ_EXISTING_OBJECT, WRITE_EXISTING_OBJECT
  }

  /**
   * Actions applicable to objects
   */
  public enum ObjectAction implements Action {
    READ_EXISTING_OBJECT, WRITE_EXISTING_OBJECT
  }

  /**
   * Actions used in ACL
   */
  public static interface Action {
  }

  /**
   * Pending entries, kept in insertion order. save iterates a snapshot, so removing an entry while
   * the loop runs is allowed, and the entries go out in the order they were added.
   */
  private Set<KiiACLEntry> entries = new CopyOnWriteArraySet<KiiACLEntry>();

  /**
   * Null only through the no-argument constructor. With a null target, save and listACLEntries
   * both throw UnsupportedOperationException.
   */
  private Object target;

  KiiACL() {
    this.target = null;
  }

  KiiACL(KiiBaseBucket target) {
    this.target = target;
  }

  KiiACL(KiiFile file) {
    this.target = file;
  }

  KiiACL(KiiObject target) {
    this.target = target;
  }

  private ACLOperation operationOf(KiiACLEntry entry) {
    if (entry.grant()) {
      return ACLOperation.GRANT;
    } else {
      return ACLOperation.REVOKE;
    }
  }

  /**
   * Maps a server action name back to a typed action. The two shared names resolve to FileAction
   * when the target is a KiiFile and to ObjectAction otherwise, so parsed entries match the ones a
   * caller would build for the same target.
   */
  private Action actionOf(ActionName action) {

    switch (action) {
      case CREATE_OBJECTS_IN_BUCKET:
        return BucketAction.CREATE_OBJECTS_IN_BUCKET;

      case QUERY_OBJECTS_IN_BUCKET:
        return BucketAction.QUERY_OBJECTS_IN_BUCKET;

      case DROP_BUCKET_WITH_ALL_CONTENT:
        return BucketAction.DROP_BUCKET_WITH_ALL_CONTENT;

      case READ_EXISTING_OBJECT:
        return isFileTarget() ? FileAction.READ_EXISTING_OBJECT : ObjectAction.READ_EXISTING_OBJECT;

      case WRITE_EXISTING_OBJECT:
        return isFileTarget() ? FileAction.WRITE_EXISTING_OBJECT : ObjectAction.WRITE_EXISTING_OBJECT;

      default:
        // Should not be here
        throw new RuntimeException("Unexpected error.");
    }
  }

  /**
   * The two special ids are matched without regard to case, and any other string is treated as a
   * user id. For example "anonymous_user" gives a KiiAnonymousUser, while "u123" gives
   * KiiUser.createWithUserId("u123").
   */
  private KiiSubject subjectOf(String subjectId) {
    if ("ANONYMOUS_USER".equalsIgnoreCase(subjectId)) {
      return new KiiAnonymousUser();
    } else if ("ANY_AUTHENTICATED_USER".equalsIgnoreCase(subjectId)) {
      return new KiiAnyAuthenticatedUser();
    } else {
      return KiiUser.createWithUserId(subjectId);
    }
  }

  /**
   * The inverse of actionOf. Both object and file variants of an action give the same name, so
   * READ_EXISTING_OBJECT results from either one.
   */
  static String actionName(Action action) {
    if (action.equals(BucketAction.CREATE_OBJECTS_IN_BUCKET)) {
      return ActionName.CREATE_OBJECTS_IN_BUCKET.name();
    } else if (action.equals(BucketAction.DROP_BUCKET_WITH_ALL_CONTENT)) {
      return ActionName.DROP_BUCKET_WITH_ALL_CONTENT.name();
    } else if (action.equals(BucketAction.QUERY_OBJECTS_IN_BUCKET)) {
      return ActionName.QUERY_OBJECTS_IN_BUCKET.name();
    } else if (action.equals(ObjectAction.READ_EXISTING_OBJECT)) {
      return ActionName.READ_EXISTING_OBJECT.name();
    } else if (action.equals(ObjectAction.WRITE_EXISTING_OBJECT)) {
      return ActionName.WRITE_EXISTING_OBJECT.name();
    } else if (action.equals(FileAction.READ_EXISTING_OBJECT)) {
      return ActionName.READ_EXISTING_OBJECT.name();
    } else if (action.equals(FileAction.WRITE_EXISTING_OBJECT)) {
      return ActionName.WRITE_EXISTING_OBJECT.name();
    } else {
      // Should not be here
      throw new RuntimeException("Unexpected error." + action.getClass().getCanonicalName());
    }
  }

  /**
   * Builds the subject segment of the ACL URL with a type prefix. A group with id g1 gives
   * "GroupID:g1", and an anonymous user gives "UserID:ANONYMOUS_USER".
   */
  private String subjectId(KiiSubject subject) {
    if (subject instanceof KiiUser) {
      return "UserID:" + ((KiiUser) subject).getUserId();
    } else if (subject instanceof KiiGroup) {
      return "GroupID:" + ((KiiGroup) subject).getGroupId();
    } else if (subject instanceof KiiAnyAuthenticatedUser) {
      return "UserID:ANY_AUTHENTICATED_USER";
    } else if (subject instanceof KiiAnonymousUser) {
      return "UserID:ANONYMOUS_USER";
    } else {
      // Should not be here
      throw new RuntimeException("Unexpected error." + subject.getClass().getCanonicalName());
    }
  }

  /**
   * Builds the request path from the bucket path followed by the segments "acl", the action name
   * and the subject id, in that order.
   */
  private void applyToBucket(KiiBucket bucket, Action action, ACLOperation operation, String subjectId)
      throws AppException, IOException {

    String bucketPath = bucket.getBucketPath();
    // Rejects object and file actions before any request goes out.
    requireBucketAction(action);
    sendAclRequest(Utils.path(bucketPath, "acl", actionName(action), subjectId), operation);

  }

  private void applyToFile(KiiFile file, Action action, ACLOperation operation, String subjectId)
      throws AppException, IOException {

    // A file is checked for staleness before it is saved; a file that has no id yet is saved
    // first, because its URL and ACL path exist only once it has one.
    if (file.isStale()) {
      throw new IllegalStateException("file is already deleted from cloud");
    }
    if (TextUtils.isEmpty(file.getObjectId())) {
      file.save();
    }

    String fileUrl = file.getObjectUrl();
    requireFileAction(action);
    sendAclRequest(Utils.path(fileUrl, "acl", actionName(action), subjectId), operation);

  }

  private void applyToFileBucket(KiiFileBucket fileBucket, Action action, ACLOperation operation,
      String subjectId) throws AppException, IOException {

    String bucketPath = fileBucket.getBucketPath();
    requireBucketAction(action);
    sendAclRequest(Utils.path(bucketPath, "acl", actionName(action), subjectId), operation);

  }

  private void applyToObject(KiiObject object, Action action, ACLOperation operation, String subjectId)
      throws AppException, IOException {

    // Same order as applyToFile: a deleted object throws, and an unsaved object is saved first so
    // that buildObjectUrl can give a complete path.
    if (object.isDeleted()) {
      throw new IllegalStateException("object is already deleted from cloud");
    }
    if (TextUtils.isEmpty(object.getObjectId())) {
      object.save();
    }

    String objectPath = object.buildObjectUrl();
    requireObjectAction(action);
    sendAclRequest(Utils.path(objectPath, "acl", actionName(action), subjectId), operation);

  }

  /**
   * Dispatches on the runtime type of the target; each branch checks that the action fits the
   * target kind and throws IllegalArgumentException if it does not.
   */
  private void applyToTarget(KiiSubject subject, Action action, ACLOperation operation)
      throws AppException, IOException {

    String subjectId = subjectId(subject);

    if (this.target == null) {
      throw new UnsupportedOperationException("Bucket container ACL operation has not implemented.");

    } else if (this.target instanceof KiiObject) {
      applyToObject((KiiObject) this.target, action, operation, subjectId);

    } else if (this.target instanceof KiiFile) {
      applyToFile((KiiFile) this.target, action, operation, subjectId);

    } else if (this.target instanceof KiiBucket) {
      applyToBucket((KiiBucket) this.target, action, operation, subjectId);

    } else if (this.target instanceof KiiFileBucket) {
      applyToFileBucket((KiiFileBucket) this.target, action, operation, subjectId);

    } else {
      // Should not be here
      throw new RuntimeException("Unexpected error." + this.target.getClass().getCanonicalName());
    }
  }

  /**
   * Sends one ACL change. The server's reply is not read here, so success means httpRequest
   * returned without throwing.
   */
  private void sendAclRequest(String aclUrl, ACLOperation operation)
      throws AppException, IOException {
    HttpUriRequest request;
    switch (operation) {
      case GRANT:
        request = new HttpPut(aclUrl);
        break;

      case REVOKE:
        request = new HttpDelete(aclUrl);
        break;

      default:
        throw new UnsupportedOperationException("not grant/revoke request");
    }
    // Each request carries the current bearer token together with the app id and key from Kii. Kii
    // returns null for the id and key until initialize has run.
    request.setHeader("Authorization", "Bearer " + KiiCloudEngine.getAccessToken());
    request.setHeader("X-Kii-AppID", Kii.getAppId());
    request.setHeader("X-Kii-AppKey", Kii.getAppKey());

    KiiCloudEngine.httpRequest(request);

  }

  /**
   * Each action-name key in the response holds an array of subject objects. An element with
   * "groupID" becomes a group entry and is checked first; an element with only "userID" goes
   * through subjectOf; an element with neither is skipped. Every entry built here is a grant.
   */
  private void parseEntries(final JSONObject response, final HashSet<KiiACLEntry> result) throws JSONException {
    for (ActionName action : ActionName.values()) {
      JSONArray subjectList = response.optJSONArray(action.toString());
      if (subjectList != null) {
        for (int i = 0; i < subjectList.length(); i++) {
          Action kiiCloudAction = actionOf(action);
          JSONObject subjectElement = subjectList.getJSONObject(i);
          if (subjectElement.has("groupID")) {
            String groupId = subjectElement.getString("groupID");
            KiiSubject subject = KiiGroup.createWithGroupId(groupId);
            result.add(new KiiACLEntry(target, subject, kiiCloudAction, true));
          } else if (subjectElement.has("userID")) {
            String userId = subjectElement.getString("userID");
            KiiSubject subject = subjectOf(userId);
            result.add(new KiiACLEntry(target, subject, kiiCloudAction, true));
          }
        }
      }
    }
  }

  private boolean isFileTarget() {
    return target instanceof KiiFile;
  }

  /**
   * Gives the base URL for the list request. Checks run from file to object to bucket to file
   * bucket, the same kinds applyToTarget accepts.
   */
  private String targetPath() throws IOException, BadRequestException, ConflictException, ForbiddenException,
      NotFoundException, UnauthorizedException, UndefinedException {
    if (this.target instanceof KiiFile) {
      return ((KiiFile) target).getObjectUrl();
    } else if (this.target instanceof KiiObject) {
      return ((KiiObject) target).buildObjectUrl();
    } else if (this.target instanceof KiiBucket) {
      return ((KiiBucket) target).getBucketPath();
    } else if (target instanceof KiiFileBucket) {
      return ((KiiFileBucket) target).getBucketPath();
    } else {
      throw new RuntimeException("Unexpected error." + this.target.getClass().getCanonicalName());
    }
  }

  private void requireObjectAction(Action action) {
    if (action instanceof ObjectAction) {
      return;
    } else {
      throw new IllegalArgumentException("Action is not appicable for object!");
    }
  }

  private void requireFileAction(Action action) {
    if (action instanceof FileAction) {
      return;
    } else {
      throw new IllegalArgumentException("Action is not appicable for file!");
    }
  }

  private void requireBucketAction(Action action) {
    if (action instanceof BucketAction) {
      return;
    } else {
      throw new IllegalArgumentException("Action is not appicable for bucket!");
    }
  }

  /**
   * list acl entries.
   * 
   * @param callback
   *          callback method
   * @return the task id of this request
   */
  public int listACLEntries(final KiiACLCallBack callback) {
    final KiiACL self = this;
    // Runs the blocking listACLEntries on the executor. A failure is stored in
    // taskResult.exception rather than thrown, and the set goes into taskResult.result.
    return TaskExecutor.execute(new CloudTask(2, callback) {

      @Override
      public TaskResult executeTask() {
        TaskResult taskResult = new TaskResult();
        taskResult.target = self;
        try {
          taskResult.result = listACLEntries();
        } catch (final Exception e) {
          taskResult.exception = e;
        }
        return taskResult;
      }

    });
  }

  /**
   * list acl entries.
   * 
   * @return list of acl entries
   * @throws ACLOperationException
   * @throws IllegalKiiBaseObjectFormatException
   */
  public Set<KiiACLEntry> listACLEntries() throws ACLOperationException {

    final HashSet<KiiACLEntry> result = new HashSet<KiiACLEntry>();

    // parentId is null or empty while an object or file has never been saved, so there can be no
    // server ACL yet and an empty set is returned without a request. With a null target, parentId
    // throws instead.
    if (TextUtils.isEmpty(KiiACLEntry.parentId(target))) {
      // the target of container has not been saved before.
      return result;
    }

    final ApiResponse callResult;

    try {
      final String url = Utils.path(targetPath(), "acl");
      final HttpUriRequest request = new HttpGet(url);
      request.setHeader("Authorization", "Bearer " + KiiCloudEngine.getAccessToken());
      request.setHeader("X-Kii-AppID", Kii.getAppId());
      request.setHeader("X-Kii-AppKey", Kii.getAppKey());
      callResult = KiiCloudEngine.httpRequest(request);
    } catch (final IOException ex) {
      // Transport and app failures are both wrapped, with no list of entries attached.
      throw new ACLOperationException(ex.getMessage(), ex, null);
    } catch (final AppException ex) {
      throw new ACLOperationException(ex.getMessage(), ex, null);
    }

    // Only a 200 reply is parsed; any other status that comes back without an exception leaves the
    // result empty.
    if (callResult.status == HttpStatus.SC_OK) {
      try {
        final JSONObject response = new JSONObject(callResult.body);
        parseEntries(response, result);
      } catch (final JSONException ex) {
        // A body that is not valid JSON, or that has elements of the wrong shape, raises this
        // unchecked exception with the raw body.
        throw new IllegalKiiBaseObjectFormatException(callResult.body);
      }
    }

    return result;
  }

  /**
   * put acl entries
   * 
   * @param entry
   *          kii cloud acl entry
   */
  public void putACLEntry(KiiACLEntry entry) {
    // Setting the parent first matters because entry equality and hash include the parent id. A
    // grant and a revoke for the same subject and action are different entries, so both stay
    // pending and are sent in the order they were added.
    entry.setParent(target);
    entries.add(entry);
  }

  /**
   * remove acl entry
   * 
   * @param entry
   *          kii cloud acl entry
   */
  public void removeACLEntry(KiiACLEntry entry) {
    // Only drops a matching pending entry; no request is sent. To take away access on the server,
    // put an entry whose grant flag is false.
    entry.setParent(target);
    entries.remove(entry);
  }

  /**
   * save the ACL including new entries and removed entries.
   * 
   * @param callback
   *          callback method
   * @return the task id of this request
   */
  public int save(final KiiACLCallBack callback) {
    final KiiACL self = this;
    // Same pattern as the async listACLEntries, but no result value is set.
    return TaskExecutor.execute(new CloudTask(1, callback) {
      @Override
      public TaskResult executeTask() {
        TaskResult taskResult = new TaskResult();
        taskResult.target = self;
        try {
          save();
        } catch (final Exception e) {
          taskResult.exception = e;
        }
        return taskResult;
      }

    });
  }

  /**
   * save the ACL including new entries and removed entries.
   * 
   * @throws ACLOperationException
   * @throws IllegalKiiBaseObjectFormatException
   */
  public void save() throws ACLOperationException {

    // Applies entries one at a time and removes each one only after its request succeeds. On the
    // first IOException or AppException the loop stops, and the exception carries the entries
    // still pending, the failed one included, so a caller can retry.
    for (KiiACLEntry item : entries) {

      try {
        applyToTarget(item.getSubject(), item.getAction(), operationOf(item));
        entries.remove(item);
      } catch (IOException e) {
        throw new ACLOperationException(e.getMessage(), e, new ArrayList<KiiACLEntry>(entries));
      } catch (AppException e) {
        throw new ACLOperationException(e.getMessage(), e, new ArrayList<KiiACLEntry>(entries));
      }
    }

  }
}
