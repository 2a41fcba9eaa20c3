/*
 * Connects the default enhancer to the tracing handler through that handler's fully qualified
 * class name, given as a string, so renaming or moving the handler class requires changing this
 * literal too.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.producer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class MQClientAPIImplEnhancer extends DefaultEnhancer {

    public MQClientAPIImplEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.producer.MQClientAPIImplEnhancerTracingHandler"));
    }
}
