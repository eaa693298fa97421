package com.brivelor.cloud.storage;

/**
 * An owner of buckets: a user or a group.
 */
public interface KiiScope {
}
