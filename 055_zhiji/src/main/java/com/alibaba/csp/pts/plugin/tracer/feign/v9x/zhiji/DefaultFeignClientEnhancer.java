/*
 * Enhancer for the execute pointcut; it names its tracing handler by fully qualified class name.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class DefaultFeignClientEnhancer extends DefaultEnhancer {
    public DefaultFeignClientEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji.DefaultFeignClientEnhancerTracingHandler"));
    }
}
