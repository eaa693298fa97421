package com.brivelor.cloud.storage;

/**
 * The ACL subject of every user that is not logged in.
 */
public class KiiAnonymousUser implements KiiSubject {

    /**
     * It holds no state.
     */
    public KiiAnonymousUser() {
    }
}
