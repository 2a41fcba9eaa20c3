/*
 * Supplies the consumer-delivery enhancer by giving the framework the fully qualified class name
 * of the tracing handler as a string, so that name must match the handler class exactly.
 */
package com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ConsumerDispatcherEnhancer extends DefaultEnhancer {

    public ConsumerDispatcherEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x.consumer.ConsumerDispatcherEnhancerTracingHandler"));
    }
}
