/*
 * Ties the consumer pointcut to KafkaConsumerEnhancerTracingHandler, naming the handler by its
 * fully qualified class name as a string, so a rename must update this text too.
 */
package com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class KafkaConsumerEnhancer extends DefaultEnhancer {

    public KafkaConsumerEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x.consumer.KafkaConsumerEnhancerTracingHandler"));
    }

}
