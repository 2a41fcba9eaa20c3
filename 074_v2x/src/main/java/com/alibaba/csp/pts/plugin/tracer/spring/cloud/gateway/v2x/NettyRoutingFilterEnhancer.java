/*
 * Binds the default enhancer to the tracing handler by its fully qualified class name, so that
 * string must track the handler's package and name.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.cloud.gateway.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class NettyRoutingFilterEnhancer extends DefaultEnhancer {

    public NettyRoutingFilterEnhancer() {
        super(new DefaultEnhancerHandler(
                "com.alibaba.csp.pts.plugin.tracer.spring.cloud.gateway.v2x.NettyRoutingFilterEnhancerTracingHandler"));
    }
}
