package com.taobao.csp.ahas.service.api.logstash;

/**
 * The type of file data which will be transfered.
 *
 */
public enum FileDataType {

    /**
     * Kind of file data handed to LogstashService.register.
     */
    METRIC, LOG

}
