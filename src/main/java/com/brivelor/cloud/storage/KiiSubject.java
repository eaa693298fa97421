package com.brivelor.cloud.storage;

/**
 * Someone an ACL entry grants an action to: a user, a group, any authenticated user or an
 * anonymous user.
 */
public interface KiiSubject {
}
