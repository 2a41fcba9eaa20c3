/*
 * Binds the default enhancer to the tracing handler through that handler's class-name string,
 * which must follow any rename.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class DefaultFeignClientEnhancer extends DefaultEnhancer {

    public DefaultFeignClientEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.feign.v9x.DefaultFeignClientEnhancerTracingHandler"));
    }

}
