/*
 * Registers the Kafka listener tracing plugin, pairing the listener pointcut with the dispatching
 * enhancer and declaring itself a tracer plugin. matchIfMissing keeps it enabled when the
 * pts.agent.spring.kafka.plugin.enabled property is absent.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.kafka.v10x.consumer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.spring.kafka.plugin.enabled", matchIfMissing = true)
public class MessageListenerAspectPlugin implements AspectPlugin {

    /**
     * Pointcut and enhancer are built once per plugin and returned on every call.
     */
    private final Pointcut pointcut = new MessageListenerPointcut();

    private final Enhancer enhancer = new MessageListenerEnhancer();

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
