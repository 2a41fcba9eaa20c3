/*
 * The callbacks a FileMonitor drives: start, modification notices, close, plus a read offset.
 */
package com.taobao.csp.ahas.service.logstash;

import java.io.File;

/**
 * 文件监控
 */
public interface FileWatcher {

    long getOffset();

    void start();

    void modified(File file) throws Exception;

    void close();

}
