/*
 * Wires the tracing handler into the default enhancer.
 */
package com.alibaba.csp.pts.plugin.tracer.tablestore.v5x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

/**
 * Sync Client(5) 监控增强
 */
public class SyncClientEnhancer extends DefaultEnhancer{

    public SyncClientEnhancer() {
        // The handler is named by a fully qualified class name string, so renaming or moving
        // SyncClientEnhancerTracingHandler requires updating this string.
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.tablestore.v5x.SyncClientEnhancerTracingHandler"));
    }
}
