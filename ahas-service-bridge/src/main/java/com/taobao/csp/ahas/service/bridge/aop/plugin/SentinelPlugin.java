package com.taobao.csp.ahas.service.bridge.aop.plugin;

/**
 * An aspect plugin for Sentinel flow control, found through its own META-INF/services entry.
 */
public interface SentinelPlugin extends AspectPlugin {
}
