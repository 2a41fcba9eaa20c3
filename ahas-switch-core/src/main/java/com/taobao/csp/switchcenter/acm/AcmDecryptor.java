package com.taobao.csp.switchcenter.acm;

/**
 * Turns the stored form of a persisted switch config into plain text.
 */
public interface AcmDecryptor {

    String decrypt(String source);
}
