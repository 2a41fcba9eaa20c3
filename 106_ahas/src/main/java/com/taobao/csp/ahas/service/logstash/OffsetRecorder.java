/*
 * Contract for recording, removing and loading byte offsets keyed by file name.
 */
package com.taobao.csp.ahas.service.logstash;

import java.util.Map;

public interface OffsetRecorder {

    void modify(String fileName, long offset);

    void remove(String fileName);

    Map<String, Long> loadRecord();

}
