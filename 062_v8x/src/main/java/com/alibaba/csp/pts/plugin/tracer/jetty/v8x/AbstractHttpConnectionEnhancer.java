/*
 * Builds an enhancer whose handler is named by its fully qualified class name as a string, so this
 * class holds no direct type reference to the tracing handler.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v8x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class AbstractHttpConnectionEnhancer extends DefaultEnhancer {

    public AbstractHttpConnectionEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.jetty.v8x.AbstractHttpConnectionEnhancerTracingHandler"));
    }

}
