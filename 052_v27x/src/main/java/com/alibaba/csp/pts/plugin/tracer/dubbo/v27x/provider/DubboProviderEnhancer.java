/*
 * Builds the provider enhancer around a handler given by its fully qualified class name.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v27x.provider;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class DubboProviderEnhancer extends DefaultEnhancer {

    public DubboProviderEnhancer() {
        // The handler is named only by this string, so renaming or moving that class means
        // changing it here.
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.dubbo.v27x.provider.DubboProviderEnhancerTracingHandler"));
    }

}
