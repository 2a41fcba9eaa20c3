package com.taobao.csp.ahas.service.api.logstash;

import com.taobao.csp.ahas.transport.api.ServiceConstants;

/**
 * The tool of logstash.
 *
 */
public interface LogstashService {

    /**
     * Name under which the logstash service is identified.
     */
    String NAME = "logstash";

    /**
     * Register unique log
     *
     * @param type       The type of file data, like log or metric.
     * @param fileName   The log's file name.
     * @param constants
     * @return Return true if register successfully, otherwise return false for duplicate registration.
     */
    boolean register(FileDataType type, String fileName, ServiceConstants constants);

    /**
     * Remove log by type and fileName
     *
     * @param type The type of file data, like log or metric.
     * @param file The key of log.
     */
    void remove(String type, String file);

    /**
     * Remove all logs by type
     *
     * @param type The type of file data, like log or metric.
     */
    void remove(String type);
}
