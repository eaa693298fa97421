package com.brivelor.cloud.storage.utils;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks) for byte fields and thumbnails stored
 * in JSON. The only option is 0, plain encoding.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * options is ignored. Every value gives plain encoding, and no IOException is thrown.
     */
    public static String encodeBytes(byte[] source, int options) throws IOException {
        return encodeBytes(source);
    }

    /**
     * A null string throws NullPointerException, not IOException.
     */
    public static byte[] decode(String s) throws IOException {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            // Malformed input, such as bad padding or characters outside the alphabet, is reported
            // as IOException.
            throw new IOException("Invalid Base64 data", e);
        }
    }

    /**
     * options is ignored here too.
     */
    public static byte[] decode(String s, int options) throws IOException {
        return decode(s);
    }
}
