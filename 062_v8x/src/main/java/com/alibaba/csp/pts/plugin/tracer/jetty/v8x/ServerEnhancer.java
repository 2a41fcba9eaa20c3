/*
 * Points the framework at ServerEnhancerTracingHandler by class name, so the handler is referenced
 * only as a string.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v8x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ServerEnhancer extends DefaultEnhancer {

    public ServerEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.jetty.v8x.ServerEnhancerTracingHandler"));
    }

}
