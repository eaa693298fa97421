package com.brivelor.cloud.storage.exception;

import com.brivelor.cloud.storage.KiiACLEntry;

import java.util.List;

/**
 * Thrown when an ACL operation fails. It lists the entries that were not applied.
 */
public class ACLOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given without copying. It may be null.
     */
    private final List<KiiACLEntry> failedEntries;

    /**
     * failedEntries is held by reference, so later changes to the list show through the getter.
     */
    public ACLOperationException(String message, Throwable cause, List<KiiACLEntry> failedEntries) {
        super(message, cause);
        this.failedEntries = failedEntries;
    }

    /**
     * @return the entries not applied, or null when the operation was not a save
     */
    public List<KiiACLEntry> getFailedEntries() {
        return failedEntries;
    }
}
