package com.brivelor.cloud.storage;

/**
 * Gives the library's other packages access to package-private state of Kii.
 */
public class KiiInternalUtil {

    public static void setCurrentUser(KiiUser user) {
        // Sets the current user without making a request.
        Kii.getInstance().setCurrentUser(user);
    }
}
