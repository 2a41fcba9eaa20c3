/*
 * Keeps an in-memory map from file to offset. run does nothing, and parseFromFile returns a new
 * empty map.
 */
package com.taobao.csp.ahas.service.logstash;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileOffsetRecorder implements Runnable {

    private static final Logger LOGGER = LoggerInit.LOGGER;


    private ConcurrentHashMap<File, Long> offsets = new ConcurrentHashMap<File, Long>();


    @Override
    public void run() {
        // ignore
    }

    /**
     * The file is skipped when it no longer exists. putIfAbsent keeps the first offset recorded
     * for a file, so later calls for that file leave the value unchanged until remove is called.
     */
    public void modify(File file, long offset) {
        if (!file.exists()) {
            return;
        }
        offsets.putIfAbsent(file, offset);
    }

    public void remove(File file) {
        offsets.remove(file);
    }

    public Map<String, Long> parseFromFile() {
        return new HashMap<String, Long>();
    }

}
