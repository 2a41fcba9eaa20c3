/*
 * Ties the producer pointcut to KafkaProducerEnhancerTracingHandler, naming it by its fully
 * qualified class name as a string, which must be kept in step with that class.
 */
package com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x.producer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class KafkaProducerEnhancer extends DefaultEnhancer {

    public KafkaProducerEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x.producer.KafkaProducerEnhancerTracingHandler"));
    }

}
