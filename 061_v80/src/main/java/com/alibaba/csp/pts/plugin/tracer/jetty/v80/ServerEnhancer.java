/*
 * Builds the enhancer for the Server plugin, which delegates to ServerEnhancerTracingHandler.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v80;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ServerEnhancer extends DefaultEnhancer {
    public ServerEnhancer() {
        // The handler is referenced by a string name, so renaming or moving that class needs this
        // string changed too.
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.jetty.v80.ServerEnhancerTracingHandler"));
    }
}
