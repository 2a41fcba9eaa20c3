/*
 * Points the enhancer at the provider tracing handler by its fully qualified class name, so this
 * string must change if that class is renamed.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.provider;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class DubboProviderEnhancer extends DefaultEnhancer {
    public DubboProviderEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.provider.DubboProviderEnhancerTracingHandler"));
    }
}
