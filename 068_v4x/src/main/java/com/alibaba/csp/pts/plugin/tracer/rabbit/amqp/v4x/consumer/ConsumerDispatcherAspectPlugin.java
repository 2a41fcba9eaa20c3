/*
 * Registers a tracer aspect that pairs the consumer-dispatch pointcut with its enhancer, so the
 * agent framework can weave tracing around RabbitMQ message delivery. Activation is tied to the
 * property pts.agent.rabbit.plugin.enabled, with matchIfMissing set to false for the case where
 * that property is absent.
 */
package com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x.consumer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.rabbit.plugin.enabled", matchIfMissing = false)
public class ConsumerDispatcherAspectPlugin implements AspectPlugin {

    /**
     * Both collaborators are created once per plugin instance, and every getter call returns the
     * same object.
     */
    private final Pointcut pointcut = new ConsumerDispatcherPointcut();

    private final Enhancer enhancer = new ConsumerDispatcherEnhancer();

    @Override
    public PluginType getType() {
        return PluginType.Tracer;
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
