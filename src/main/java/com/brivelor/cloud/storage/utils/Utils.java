package com.brivelor.cloud.storage.utils;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.GroupOperationException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * State checks, URL path joining and input format validators shared by the library.
 */
public final class Utils {

    /**
     * '-' is allowed here but not in file bucket names.
     */
    private static final Pattern BUCKET_NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    private static final Pattern FILE_BUCKET_NAME = Pattern.compile("[A-Za-z0-9_]{1,64}");
    /**
     * "ab" is too short; three characters is the minimum.
     */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9._-]{3,64}");
    private static final Pattern EMAIL =
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    /**
     * Spaces, dashes and brackets are refused. "+81312345678" matches, but "03-1234-5678" does
     * not.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9]{7,15}");
    // Printable ASCII without the space: '!' (0x21) to '~' (0x7E).
    private static final Pattern PASSWORD = Pattern.compile("[\\x21-\\x7E]{4,50}");
    /**
     * Upper case only, so "jp" fails.
     */
    private static final Pattern COUNTRY = Pattern.compile("[A-Z]{2}");

    private Utils() {
    }

    /**
     * @throws IllegalStateException when Kii is not initialized, or when loginRequired is true
     *             and no user is logged in
     */
    public static void checkInitialize(boolean loginRequired) {
        // Checked first, so an uninitialized library reports that error rather than the login
        // error.
        if (Kii.getAppId() == null) {
            throw new IllegalStateException(ErrorInfo.UTILS_KIICLIENT_NULL);
        }
        // isLoggedIn only calls checkInitialize(false), so this does not recurse.
        if (loginRequired && !KiiUser.isLoggedIn()) {
            throw new IllegalStateException(ErrorInfo.UTILS_NO_LOGIN);
        }
    }

    /**
     * Joins the parts with exactly one '/' between each two; a part's leading slashes are dropped
     * when the text before it already ends with '/'.
     */
    public static String path(String... parts) {
        // At least one part is required. No parts throws ArrayIndexOutOfBoundsException, and a
        // null part throws NullPointerException.
        StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            // Leading slashes of every part after the first are always dropped. Then one '/' is
            // added unless the text already ends with one, so ("a/", "//b", "c/") gives "a/b/c/".
            int start = 0;
            while (start < part.length() && part.charAt(start) == '/') {
                start++;
            }
            // An empty first part still gets a '/', so ("", "b") gives "/b".
            if (sb.length() == 0 || sb.charAt(sb.length() - 1) != '/') {
                sb.append('/');
            }
            // Trailing slashes of a part are kept.
            sb.append(part, start, part.length());
        }
        return sb.toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Rethrows the cause of a failed group save when it is an IO or app exception; any other
     * cause is thrown wrapped in a RuntimeException.
     */
    public static void throwException(GroupOperationException e) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException, NotFoundException,
            ConflictException, UndefinedException {
        // A null cause falls through to the RuntimeException below.
        Throwable cause = e.getCause();
        if (cause instanceof IOException) {
            throw (IOException) cause;
        } else if (cause instanceof BadRequestException) {
            throw (BadRequestException) cause;
        } else if (cause instanceof UnauthorizedException) {
            throw (UnauthorizedException) cause;
        } else if (cause instanceof ForbiddenException) {
            throw (ForbiddenException) cause;
        } else if (cause instanceof NotFoundException) {
            throw (NotFoundException) cause;
        } else if (cause instanceof ConflictException) {
            throw (ConflictException) cause;
        } else if (cause instanceof UndefinedException) {
            throw (UndefinedException) cause;
        }
        // The message comes from e, and a cause that is already a RuntimeException is still
        // wrapped rather than rethrown as it is.
        throw new RuntimeException(e.getMessage(), cause);
    }

    /** 1-64 letters, digits, '-' or '_'. */
    public static boolean validateBucketName(String name) {
        return matches(BUCKET_NAME, name);
    }

    /** 1-64 letters, digits or '_'. */
    public static boolean validateFileBucketName(String name) {
        return matches(FILE_BUCKET_NAME, name);
    }

    /** 3-64 letters, digits, '-', '_' or '.'. */
    public static boolean validateUsername(String username) {
        return matches(USERNAME, username);
    }

    /** local@domain.tld */
    public static boolean validateEmail(String email) {
        return matches(EMAIL, email);
    }

    /** An optional '+', then 7-15 digits. */
    public static boolean validatePhoneNumber(String phoneNumber) {
        return matches(PHONE_NUMBER, phoneNumber);
    }

    /** 4-50 printable ASCII characters, no spaces. */
    public static boolean validatePassword(String password) {
        return matches(PASSWORD, password);
    }

    /** Two capital letters, such as "JP". */
    public static boolean validateCountry(String country) {
        return matches(COUNTRY, country);
    }

    /** 1-50 characters (code points). */
    public static boolean validateDisplayname(String displayName) {
        if (displayName == null) {
            return false;
        }
        // Counts code points, not chars, so a character outside the BMP counts once. Fifty such
        // characters (100 chars) pass.
        int count = displayName.codePointCount(0, displayName.length());
        return count >= 1 && count <= 50;
    }

    private static boolean matches(Pattern pattern, String s) {
        // null is never valid. matches() requires the whole string to fit, not just a part of it.
        return s != null && pattern.matcher(s).matches();
    }
}
