package com.brivelor.cloud.storage;

import java.util.Objects;

/**
 * Kii ACL entry used to indicate subject, action and grant/revoke method.
 */
public final class KiiACLEntry {

  /**
   * This is null until setParent is called or the package constructor is used. While it is null,
   * equals and hashCode throw UnsupportedOperationException.
   */
  private Object parent;

  private KiiSubject subject;
  private KiiACL.Action action;
  private boolean granted;

  /**
   * A value of 0 means the hash has not been computed. Changing the parent, subject, action or
   * grant resets it to 0.
   */
  private int hashCache;

  /**
   * Constructor
   * 
   * @param subject
   *          the entity that can be:
   *          <p>
   *          - KiiUser
   *          <p>
   *          - KiiAnyAuthenticatedUser: the sign of all authenticated user
   *          <p>
   *          - KiiAnonymousUser: the sign of all anonymous user
   *          <p>
   *          - KiiGroup
   * @param action
   *          the action that can be:
   *          <p>
   *          - bucket action
   *          <p>
   *          - object action
   *          <p>
   * @param grant
   *          whether grant the request
   */
  public KiiACLEntry(final KiiSubject subject, final KiiACL.Action action, final boolean grant) {

    if (null == subject || null == action) {
      throw new IllegalArgumentException("subject and action can not be null");
    }

    this.subject = subject;
    this.action = action;
    this.granted = grant;
  }

  /**
   * The package constructor requires a known parent type. The null checks after it repeat the
   * checks already made by this(...).
   */
  KiiACLEntry(final Object parent, KiiSubject subject, KiiACL.Action action, boolean grant) {
    this(subject, action, grant);
    if (parent == null) {
      throw new IllegalArgumentException("parent is null");
    } else if (parent instanceof KiiObject || parent instanceof KiiFile
        || parent instanceof KiiBaseBucket) {
      this.parent = parent;
    } else {
      throw new IllegalArgumentException("unknown parent");
    }

    if (null == subject || null == action) {
      throw new IllegalArgumentException("subject and action can not be null");
    }
  }

  static String subjectId(KiiSubject subject) {
    if (subject instanceof KiiUser) {
      return ((KiiUser) subject).getUserId();
    } else if (subject instanceof KiiGroup) {
      return ((KiiGroup) subject).getGroupId();
    } else if (subject instanceof KiiAnyAuthenticatedUser) {
      return "ANY_AUTHENTICATED_USER";
    } else if (subject instanceof KiiAnonymousUser) {
      return "ANONYMOUS_USER";
    } else {
      // Should not be here
      throw new RuntimeException("Unexpected error." + subject.getClass().getCanonicalName());
    }
  }

  /**
   * The Object and File variants of an action are different enum constants, so they do not compare
   * equal here, even though they share a wire name.
   */
  private boolean isSameAs(KiiACLEntry other) {
    return Objects.equals(parentId(this.parent), parentId(other.parent))
        && this.granted == other.granted
        && this.action.equals(other.action)
        && (subjectId(this.subject)).equals(subjectId(other.subject));
  }

  /**
   * Returns the object id for an object or file, and the bucket name for a bucket. An unsaved
   * object or file gives a null id.
   */
  static String parentId(Object parent) {
  	if (parent == null) {
  		throw new UnsupportedOperationException("Bucket container ACL operation has not implemented.");
  	
  	} else if (parent instanceof KiiObject) {
  		return ((KiiObject) parent).getObjectId();
  
  	} else if (parent instanceof KiiFile) {
  		return ((KiiFile) parent).getObjectId();
  
  	} else if (parent instanceof KiiBucket) {
  		return ((KiiBucket) parent).getName();
  
  	} else if (parent instanceof KiiFileBucket) {
  		return ((KiiFileBucket) parent).getName();
  
  	} else {
  		// Should not be here
  		throw new RuntimeException("Unexpected error." + parent.getClass().getCanonicalName());
  	}
  }

  void setParent(Object parent) {
    this.parent = parent;
    this.hashCache = 0;
  }

  /**
   * check whether two ACL entries have the same subject, action and grant.
   * 
   * @param o
   *          kii ACL entry
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof KiiACLEntry)) {
      return false;
    }
    return isSameAs((KiiACLEntry) o);
  }

  /**
   * get the action
   * 
   * @return the action in ACL entry.
   */
  public KiiACL.Action getAction() {
    return this.action;
  }

  /**
   * get the subject
   * 
   * @return the subject in ACL entry.
   */
  public KiiSubject getSubject() {
    return this.subject;
  }

  /**
   * whether grant the request
   * 
   * @return true means grant the request. false means revoke the request.
   */
  public boolean grant() {
    return this.granted;
  }

  /**
   * generate hash code
   * 
   * @return hash code of the object.
   */
  @Override
  public int hashCode() {
    // The hash is built from the same four parts that isSameAs compares. For example, the parent
    // id "b", user "u", READ_EXISTING_OBJECT and grant give the string
    // "buREAD_EXISTING_OBJECTgrant", which is then hashed. If the computed hash is 0, it is
    // recomputed on every call.
    if (hashCache == 0) {
      StringBuilder key = new StringBuilder().append(parentId(this.parent)) //
          .append(subjectId(this.subject)) //
          .append(KiiACL.actionName(this.action)) //
          .append(this.granted ? "grant" : "revoke");
      hashCache = key.toString().hashCode();
    }
    return hashCache;
  }

  /**
   * set action. This action can be only changed when the ACL entry is not used
   * in a aclEntries list.
   * 
   * @param action
   *          the action that can be:
   *          <p>
   *          - bucket action
   *          <p>
   *          - object action
   *          <p>
   */
  public void setAction(KiiACL.Action action) {
    if (null == action) {
      throw new IllegalArgumentException("action can not be null");
    }
    this.action = action;
    this.hashCache = 0;
  }

  /**
   * set grant. This grant can be only changed when the ACL entry is not used in
   * a aclEntries list.
   * 
   * @param grant
   *          true means grant operation, false means revoke operation.
   */
  public void setGrant(boolean grant) {
    this.granted = grant;
    this.hashCache = 0;
  }

  /**
   * set subject. This subject can be only changed when the ACL entry is not
   * used in a aclEntries list.
   * 
   * @param subject
   *          the subject that can be:
   *          <p>
   *          - KiiUser
   *          <p>
   *          - KiiAnyAuthenticatedUser: the sign of all authenticated user
   *          <p>
   *          - KiiAnonymousUser: the sign of all anonymous user
   *          <p>
   *          - KiiGroup
   *          <p>
   */
  public void setSubject(KiiSubject subject) {
    if (null == subject) {
      throw new IllegalArgumentException("subject can not be null");
    }
    this.subject = subject;
    this.hashCache = 0;
  }

}
