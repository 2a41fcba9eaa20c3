package com.alibaba.csp.pts.util.resource;

/**
 * Something holding resources (e.g. a shadow connection pool) that ResourceManager closes when the
 * JVM shuts down.
 */
public interface AutoCloseBean {

    /**
     * Releases the resources; must not throw.
     */
    void closeQuietly();
}
