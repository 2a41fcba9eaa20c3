package com.alibaba.csp.pts.config.event;

/**
 * Told after every new load-test configuration has been applied (received from the source or
 * recovered from the backup file).
 */
public interface ConfigUpdateEventListener {

    void configUpdated();
}
