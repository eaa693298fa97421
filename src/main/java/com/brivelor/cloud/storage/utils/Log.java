package com.brivelor.cloud.storage.utils;

/**
 * The library's logging, passed on to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    /**
     * Tag and message go to android.util.Log unchanged, with no filtering.
     */
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
