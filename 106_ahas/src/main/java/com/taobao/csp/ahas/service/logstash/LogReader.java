/*
 * A line-by-line reader that exposes a resumable byte offset.
 */
package com.taobao.csp.ahas.service.logstash;

import java.io.IOException;

public interface LogReader {

    String readLine() throws IOException;

    void close();

    long getOffset();
}
