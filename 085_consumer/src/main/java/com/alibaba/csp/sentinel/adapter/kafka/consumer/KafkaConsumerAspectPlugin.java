/*
 * Registers a Sentinel plugin for the Kafka consumer that is switched on only by the property
 * named in the annotation; it gives the framework one shared pointcut, which picks the methods to
 * intercept, and one enhancer, which runs around them.
 */
package com.alibaba.csp.sentinel.adapter.kafka.consumer;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty("ahas.sentinel.agent.plugin.mq.enabled")
public class KafkaConsumerAspectPlugin extends AbstractSentinelPlugin {
    private final Pointcut pointcut = new KafkaConsumerPointcut();
    private final Enhancer enhancer = new KafkaConsumerEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
