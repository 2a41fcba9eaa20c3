package com.alibaba.csp.sentinel.sidecar.api;

/**
 * An application registered with AHAS Sentinel, the owner of a set of HTTP API matches.
 */
public class AhasSentinelApp {
}
