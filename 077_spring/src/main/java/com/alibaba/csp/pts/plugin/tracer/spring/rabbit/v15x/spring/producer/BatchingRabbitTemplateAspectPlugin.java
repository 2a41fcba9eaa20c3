/*
 * Registers a tracing plugin that pairs the BatchingRabbitTemplate send pointcut with the enhancer
 * that wraps it. The plugin is active only when pts.agent.spring.rabbit.plugin.enabled is set,
 * because matchIfMissing is false. The pointcut and enhancer are built once per plugin, and the
 * getters return those same instances on every call.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.producer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Spring Rabbit消息生产者埋点插件。
 */
@Order(10)
@EnableOnProperty(value = "pts.agent.spring.rabbit.plugin.enabled", matchIfMissing = false)
public class BatchingRabbitTemplateAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public BatchingRabbitTemplateAspectPlugin() {
        this.pointcut = new BatchingRabbitTemplatePointcut();
        this.enhancer = new BatchingRabbitTemplateEnhancer();
    }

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
