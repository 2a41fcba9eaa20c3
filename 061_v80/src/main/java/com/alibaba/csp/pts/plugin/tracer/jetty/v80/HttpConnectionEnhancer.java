/*
 * Builds the enhancer for the HttpConnection plugin, which hands advice to
 * HttpConnectionEnhancerTracingHandler.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v80;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class HttpConnectionEnhancer extends DefaultEnhancer {
    public HttpConnectionEnhancer() {
        // The handler is named by a string, so the compiler cannot catch a rename or move; the
        // string must match that class exactly.
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.jetty.v80.HttpConnectionEnhancerTracingHandler"));
    }
}
