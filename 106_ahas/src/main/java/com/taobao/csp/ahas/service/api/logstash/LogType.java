package com.taobao.csp.ahas.service.api.logstash;

/**
 * The type of logstash log
 *
 */
public enum LogType {
    /**
     * Distinguishes the original log from its backup copy.
     */
    ORIGINAL, BACKUP
}
