/*
 * Registers the Kafka producer mock plugin as a Router-type aspect. It pairs
 * KafkaProducerPointcut, which selects send methods, with KafkaProducerEnhancer, whose handler
 * builds mock requests from the outgoing record.
 */
package com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.producer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * matchIfMissing is true here, unlike the consumer plugin, which sets it false under a different
 * property.
 */
@Order(30)
@EnableOnProperty(value = "pts.agent.kafka11.plugin.enabled", matchIfMissing = true)
public class KafkaProducerAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut = new KafkaProducerPointcut();
    private final Enhancer enhancer = new KafkaProducerEnhancer();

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
