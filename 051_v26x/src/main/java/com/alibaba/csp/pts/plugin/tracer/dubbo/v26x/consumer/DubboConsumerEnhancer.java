/*
 * Points the enhancer at the consumer tracing handler by its fully qualified class name, so this
 * string must follow that class if it is renamed or moved.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class DubboConsumerEnhancer extends DefaultEnhancer {
    public DubboConsumerEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.consumer.DubboConsumerEnhancerTracingHandler"));
    }
}
