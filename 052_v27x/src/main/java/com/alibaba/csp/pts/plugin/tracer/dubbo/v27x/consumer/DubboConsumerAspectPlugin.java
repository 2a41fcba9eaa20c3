/*
 * Registers consumer-side Dubbo tracing with the AOP bridge as a Tracer plugin. The bridge gets
 * one fixed pointcut, which says where to intercept, and one enhancer, which says what runs there.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v27x.consumer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * matchIfMissing turns the plugin on when the property is absent, so it is disabled only by
 * setting the property.
 */
@Order(10)
@EnableOnProperty(value = "pts.agent.dubbo27.plugin.enabled", matchIfMissing = true)
public class DubboConsumerAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut = new DubboConsumerPointcut();

    private final Enhancer enhancer = new DubboConsumerEnhancer();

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
