package com.brivelor.cloud.storage.utils;

import java.io.File;
import java.net.URLConnection;

/**
 * Guesses a file's mime type from the extension of its name.
 */
public final class MimeUtil {

    private static final String DEFAULT_TYPE = "application/octet-stream";

    private MimeUtil() {
    }

    /**
     * @return the mime type, "application/octet-stream" when the extension is unknown
     */
    public static String getInfoByFile(File file) {
        // Only the name is used; the file need not exist and its content is not read.
        String type = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        // An empty result is treated like an unknown extension.
        return (type == null || type.isEmpty()) ? DEFAULT_TYPE : type;
    }
}
