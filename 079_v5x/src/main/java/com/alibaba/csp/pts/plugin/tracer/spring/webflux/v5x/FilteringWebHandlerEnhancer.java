/*
 * Binds the default enhancer to FilteringWebHandlerEnhancerTracingHandler, which is given by its
 * fully qualified class name.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.webflux.v5x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class FilteringWebHandlerEnhancer extends DefaultEnhancer {

    public FilteringWebHandlerEnhancer() {
        // The string must name FilteringWebHandlerEnhancerTracingHandler exactly, so renaming or
        // moving that class means updating this literal.
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.spring.webflux.v5x.FilteringWebHandlerEnhancerTracingHandler"));
    }

}
