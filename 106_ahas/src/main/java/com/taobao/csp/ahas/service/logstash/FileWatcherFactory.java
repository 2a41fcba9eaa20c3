/*
 * Maps a FileDataType to a FileWatcher. LOG and METRIC both produce a new DefaultFileWatcher bound
 * to the given service, and any other type throws IllegalArgumentException.
 */
package com.taobao.csp.ahas.service.logstash;

import com.taobao.csp.ahas.service.api.logstash.FileDataType;
import com.taobao.csp.ahas.transport.api.ServiceConstants;

public class FileWatcherFactory {

    public static FileWatcher getFileWatcher(FileDataType type, ServiceConstants service) {

        // A null type makes the switch throw NullPointerException.
        switch (type) {
            case LOG:
                return new DefaultFileWatcher(service);
            case METRIC:
                return new DefaultFileWatcher(service);
            default:
                throw new IllegalArgumentException("Illegal file watcher type");
        }
    }



}
