package com.brivelor.cloud.storage;

/**
 * A bucket of objects or of files.
 */
public interface KiiBaseBucket {
}
