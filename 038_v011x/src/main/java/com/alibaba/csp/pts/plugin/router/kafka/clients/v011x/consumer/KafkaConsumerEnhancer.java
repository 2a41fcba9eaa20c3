/*
 * Supplies the consumer enhancer, whose only customisation is naming
 * KafkaConsumerEnhancerMockHandler by its fully qualified class name for the default handler.
 */
package com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class KafkaConsumerEnhancer extends DefaultEnhancer {
    public KafkaConsumerEnhancer() {
        super(new DefaultEnhancerHandler(
                "com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.consumer.KafkaConsumerEnhancerMockHandler"));
    }
}
