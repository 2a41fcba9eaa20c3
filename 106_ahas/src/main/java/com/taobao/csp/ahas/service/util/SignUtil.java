/*
 * Static helpers for the MD5 digest of raw bytes and their standard Base64 text.
 */
package com.taobao.csp.ahas.service.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Digest and encoding helpers.
 */
public class SignUtil {

    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // every JVM ships MD5
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the basic alphabet with padding, e.g. three bytes give four characters.
     */
    public static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
