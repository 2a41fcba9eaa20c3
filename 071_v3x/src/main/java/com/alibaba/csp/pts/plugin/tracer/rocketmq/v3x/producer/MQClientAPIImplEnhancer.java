/*
 * Builds an enhancer whose handler is named only by the fully qualified class name of the send
 * tracing handler, not by a direct class reference.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.producer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class MQClientAPIImplEnhancer extends DefaultEnhancer {

    public MQClientAPIImplEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.producer.MQClientAPIImplEnhancerTracingHandler"));
    }
}
