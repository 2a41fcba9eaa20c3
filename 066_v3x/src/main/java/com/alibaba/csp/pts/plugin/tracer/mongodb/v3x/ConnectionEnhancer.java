/*
 * Wires the advice for matched Connection methods by naming ConnectionEnhancerTracingHandler as a
 * string, so that handler class is resolved by its name.
 */
package com.alibaba.csp.pts.plugin.tracer.mongodb.v3x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ConnectionEnhancer extends DefaultEnhancer {

    public ConnectionEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.mongodb.v3x.ConnectionEnhancerTracingHandler"));
    }
}
