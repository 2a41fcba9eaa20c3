package com.alibaba.csp.sentinel.datasource.acm;

/**
 * Turns the content read from the config centre into the text the data source's parser reads.
 */
public interface AcmDecryptor {

    String decrypt(String source);
}
