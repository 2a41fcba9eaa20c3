package com.alibaba.csp.sentinel.sidecar.api.match;

/**
 * Default strategy
 */
public enum HttpDefaultResourceNameStrategy {
    /**
     * Host
     */
    DefaultHost,
    /**
     * URL Path
     */
    UrlPath
}
