package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.task.TaskManager;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.social.KiiFacebookConnect;
import com.brivelor.cloud.storage.social.KiiSocialConnect;
import com.brivelor.cloud.storage.utils.Utils;

import java.util.List;

/**
 * Kii represents Kii Cloud Storage Service, providing methods for accessing it.
 */
public final class Kii {

  public static enum Site {
    JP, US
  }

  private static Kii instance = null;

  /**
   * Maps a site to its API root. Every Site constant has a case here, so the default branch is
   * only reached if a constant is added without a URL.
   */
  private static String baseUrlForSite(Site site) {
    String baseUrl = null;
    switch (site) {
      case JP:
        baseUrl = "https://api-jp.brivelor.com/api";
        break;
      case US:
        baseUrl = "https://api.brivelor.com/api";
        break;
      default:
        throw new RuntimeException("Unknown site");
    }
    return baseUrl;
  }

  /**
   * Returns null until one of the initialize overloads has run. Callers inside the package must
   * handle that.
   */
  static Kii getInstance() {
    return Kii.instance;
  }

  /**
   * Gets the current user
   * 
   * @return the currentUser
   */
  static KiiUser getCurrentUser() {
    // Null when Kii is not initialized or when no user is signed in. Callers cannot tell these two
    // cases apart.
    return (instance == null ? null : instance.currentUser);
  }

  /**
   * Creates a bucket
   * 
   * @param bucketName
   *          the name of the bucket to be created
   * @return the KiiBucket created
   */
  public static KiiBucket bucket(String bucketName) {
    // A null parent is passed here, so the bucket is not attached to any user or group.
    return new KiiBucket(null, bucketName);
  }

  static boolean isUserSignedIn() {
    return (instance != null && instance.currentUser != null);
  }

  /**
   * Cancel a transaction
   * 
   * @param taskId
   *          the taskId of the transaction returned by the request to be
   *          cancelled.
   */
  public static boolean cancelTask(final int taskId) {
    return TaskManager.cancel(taskId);
  }

  /**
   * Checks initialization first, because the line after it dereferences instance. The stored
   * access token is cleared as well, so no later request keeps the old user's bearer token.
   */
  static void clearCurrentUser() {
    Utils.checkInitialize(false);
    instance.currentUser = null;

    // Clean the access token
    KiiCloudEngine.clearAccessToken();
  }

  /**
   * Creates a file bucket
   * 
   * @param bucketName
   *          the name of the file bucket to be created
   * @return the KiiFileBucket created
   */
  public static KiiFileBucket fileBucket(String bucketName) {
    return new KiiFileBucket(bucketName);
  }

  /**
   * @return the appId
   */
  public static String getAppId() {
    return (instance == null ? null : instance.appId);
  }

  /**
   * @return the appKey
   */
  public static String getAppKey() {
    return (instance == null ? null : instance.appKey);
  }

  /**
   * @return the baseUrl
   */
  public static String getBaseURL() {
    return (instance == null ? null : instance.baseUrl);
  }

  /**
   * Get build number
   * 
   * @return the build number of the SDK
   */
  public static String getBuildNumber() {
    // This is a placeholder that the build substitutes. If it is not substituted, the literal text
    // is returned.
    return "${env.SVN_REVISION}";
  }

  /**
   * Get Software developer kit version
   * 
   * @return the version of the SDK
   */
  public static String getSDKVersion() {
    return "1.0";
  }

  /**
   * Creates a group
   * 
   * @param groupName
   *          the name of the group to be created
   * @return the group created
   */
  public static KiiGroup group(String groupName) {
    return new KiiGroup(groupName, null);
  }

  /**
   * Creates a group with member user objects
   * 
   * @param groupName
   *          the name of the group
   * @param memberUsers
   *          the member users of the group
   * @return the group created
   */
  public static KiiGroup group(String groupName, List<KiiUser> memberUsers) {
    return new KiiGroup(groupName, memberUsers);
  }

  /**
   * @param appId
   * @param appKey
   * @see #initialize(String, String, String)
   */
  public static void initialize(String appId, String appKey) {
    // The two-argument form always targets the US site URL. It goes through the String overload,
    // so site stays null on the instance it creates.
    initialize(appId, appKey, baseUrlForSite(Site.US));
  }

  /**
   * @param appId
   * @param appKey
   * @param site
   * @see #initialize(String, String, String)
   */
  public synchronized static void initialize(String appId, String appKey, Site site) {
    // Initialization happens only once. A repeated call with the same values does nothing, and a
    // call with different values throws. The baseUrl and site set by the first call are never
    // replaced. A first call through the String overload sets no site, and then the site, like a
    // different baseUrl there, is not checked.
    if (instance != null) {
      // It has been initialized already. Check whether it is initialized with
      // different parameter
      if (instance.site != null && !instance.site.equals(site)) {
        throw new IllegalArgumentException("Site is different from original");
      }

      // Uses equals on the stored values. A stored null appId or appKey causes a
      // NullPointerException here.
      if (!getAppId().equals(appId) || !getAppKey().equals(appKey)) {
        throw new IllegalArgumentException("AppId/AppKey is different from original");
      }
    } else {
      // The instance is built and its fields filled while the class lock is held. Readers that do
      // not synchronize may still see a partly set instance.
      instance = new Kii(appId, appKey);
      instance.baseUrl = baseUrlForSite(site);
      instance.site = site;
    }
  }

  /**
   * Initializes Kii. Mandatory step before using any features provided by Kii.
   * 
   * @param appId
   *          the application ID
   * @param appKey
   *          the application key
   * @param baseUrl
   *          the base url used by application
   */
  public synchronized static void initialize(String appId, String appKey, String baseUrl) {
    // A repeated call only checks appId and appKey. A different baseUrl is ignored without any
    // error.
    if (instance != null) {
      // It has been initialized already. Check whether it is initialized with
      // different parameter

      if (!getAppId().equals(appId) || !getAppKey().equals(appKey)) {
        throw new IllegalArgumentException("AppId/AppKey is different from original");
      }
    } else {
      instance = new Kii(appId, appKey);
      instance.baseUrl = baseUrl;
    }
  }

  /**
   * Create KiiSocialConnect instance based on SocialNetwork type
   * 
   * @param socialNetwork
   *          the one of supported social networks
   * @return the concrete instance of KiiSocialConnect
   */
  public static KiiSocialConnect socialConnect(KiiSocialConnect.SocialNetwork socialNetwork) {
    if (null == socialNetwork) {
      throw new IllegalArgumentException("SocialNetwork is null");
    }

    KiiSocialConnect socialConnect = null;
    // Only FACEBOOK returns an instance. The other known networks throw
    // UnsupportedOperationException, and unknown values throw RuntimeException.
    switch (socialNetwork) {
      case FACEBOOK:
        socialConnect = KiiFacebookConnect.getInstance();
        break;

      case TWITTER:
        throw new UnsupportedOperationException("Not implemented!");

      case RENREN:
        throw new UnsupportedOperationException("Not implemented!");

      default:
        throw new RuntimeException("Invalid SocialNetwork");
    }

    return socialConnect;
  }

  /**
   * Gets current user
   * 
   * @return the current signed in user
   */
  public static KiiUser user() {
    return KiiUser.getCurrentUser();
  }

  /* For field 'instance' */
  protected String appId;
  protected String appKey;
  private String baseUrl;
  private KiiUser currentUser;
  private Site site;

  /* Constructor */
  private Kii(String appId, String appKey) {
    this.appId = appId;
    this.appKey = appKey;
  }

  /**
   * Writes through the static instance rather than this object. The result is the same only
   * because Kii is a singleton.
   */
  void setCurrentUser(KiiUser currentUser) {
    Utils.checkInitialize(false);
    instance.currentUser = currentUser;
  }
}
