/*
 * Binds the producer pointcut to ProducerImplEnhancerTracingHandler, referring to the handler by
 * its class name instead of a class reference.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.producer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ProducerImplEnhancer extends DefaultEnhancer {
    public ProducerImplEnhancer() {
        // This string must equal the handler's fully qualified name, so moving or renaming that
        // class without changing it breaks the link.
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.producer.ProducerImplEnhancerTracingHandler"));
    }
}
