/*
 * Wires the default enhancer to RestClientEnhancerTracingHandler through its fully qualified name,
 * so renaming or moving that class means changing the string literal here.
 */
package com.alibaba.csp.pts.plugin.tracer.elasticsearch.v6x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class RestClientEnhancer extends DefaultEnhancer {
    public RestClientEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.elasticsearch.v6x.RestClientEnhancerTracingHandler"));
    }
}
