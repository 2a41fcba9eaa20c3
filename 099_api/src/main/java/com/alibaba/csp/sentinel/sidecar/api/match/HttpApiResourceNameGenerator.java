package com.alibaba.csp.sentinel.sidecar.api.match;

import lombok.Data;

/**
 * Sentinel resource name generator definition
 */
@Data
public class HttpApiResourceNameGenerator {

    /**
     * Generation strategy
     */
    private Strategy strategy;
    /**
     * Generation pattern
     */
    private String pattern;

    /**
     * How a Sentinel resource name is built: from the API name, from host and path patterns, or
     * from a constant pattern.
     */
    public enum Strategy {
        ApiName,
        HostPatternAndPathPattern,
        Constant
    }

}
