package com.taobao.csp.ahas.service.bridge.aop.plugin;

/**
 * Kind of an aspect plugin.
 */
public enum PluginType {
    /**
     * Routes load-test traffic to shadow resources; a failure aborts the intercepted call.
     */
    Router,
    /**
     * Records trace spans.
     */
    Tracer,
    /**
     * Prepares state that routers and tracers read later.
     */
    Initializer,
    /**
     * Sentinel flow control.
     */
    SENTINEL
}
