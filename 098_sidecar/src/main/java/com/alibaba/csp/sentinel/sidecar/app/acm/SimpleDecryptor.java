package com.alibaba.csp.sentinel.sidecar.app.acm;

import com.alibaba.csp.ahas.shaded.com.alibaba.csp.sentinel.datasource.acm.AcmDecryptor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts API definitions of the public region: Base64 text of AES (ECB, PKCS5 padding) keyed by
 * the MD5 of the AHAS license ({@code ahas.license}). Best effort: without a license, or when the
 * content does not decrypt, it is passed on as it is.
 */
public class SimpleDecryptor implements AcmDecryptor {

    private static final Logger logger = LoggerFactory.getLogger(SimpleDecryptor.class);

    @Override
    public String decrypt(String source) {
        String license = System.getProperty("ahas.license");
        if (source == null || license == null || license.isEmpty()) {
            return source;
        }
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(license.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(source.trim())), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            logger.debug("content not encrypted, use it as it is: {}", ex.toString());
            return source;
        }
    }
}
