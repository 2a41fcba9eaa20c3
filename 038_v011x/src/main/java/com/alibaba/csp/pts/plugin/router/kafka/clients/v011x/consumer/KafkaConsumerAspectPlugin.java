/*
 * Registers the Kafka consumer mock plugin as a Router-type aspect. It pairs
 * KafkaConsumerPointcut, which picks the poll methods to intercept, with KafkaConsumerEnhancer,
 * whose handler rewrites the polled records.
 */
package com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.consumer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * This plugin is gated on its own property with matchIfMissing false, whereas the producer plugin
 * uses a different property with matchIfMissing true.
 */
@Order(30)
@EnableOnProperty(value = "pts.agent.kafka11.consumer.plugin.enabled", matchIfMissing = false)
public class KafkaConsumerAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut = new KafkaConsumerPointcut();
    private final Enhancer enhancer = new KafkaConsumerEnhancer();

    @Override
    public PluginType getType() {
        return PluginType.Router;
    }

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
