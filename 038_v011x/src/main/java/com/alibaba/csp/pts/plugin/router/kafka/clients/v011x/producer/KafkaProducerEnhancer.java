/*
 * Supplies the producer enhancer, whose only customisation is naming
 * KafkaProducerEnhancerMockHandler by its fully qualified class name for the default handler.
 */
package com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.producer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class KafkaProducerEnhancer extends DefaultEnhancer {
    public KafkaProducerEnhancer() {
        super(new DefaultEnhancerHandler(
                "com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.producer.KafkaProducerEnhancerMockHandler"));
    }
}
