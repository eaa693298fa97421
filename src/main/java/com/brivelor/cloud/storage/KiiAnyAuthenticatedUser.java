package com.brivelor.cloud.storage;

/**
 * The ACL subject of every logged-in user.
 */
public class KiiAnyAuthenticatedUser implements KiiSubject {

    /**
     * It holds no state.
     */
    public KiiAnyAuthenticatedUser() {
    }
}
