package com.taobao.csp.switchcenter.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts persisted switch configs: Base64 text of AES (ECB, PKCS5 padding) whose key is the MD5 of
 * the secret key.
 */
public final class AuthUtil {

    /**
     * The secret key: {@code ahas.switch.secret.key}, else the licence ({@code ahas.license}).
     *
     * @throws IllegalStateException when neither is set
     */
    public static String getSecretKey() {
        String key = System.getProperty("ahas.switch.secret.key", System.getProperty("ahas.license"));
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("no secret key (ahas.switch.secret.key / ahas.license)");
        }
        return key;
    }

    public static String decrypt(String key, String source) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(source.trim()));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec aesKey(String key) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(md5, "AES");
    }

    private AuthUtil() {
    }
}
