/*
 * Registers the consumer-side Dubbo tracer as a Tracer-type aspect plugin. It pairs the pointcut
 * that selects client invokers with the enhancer that sends matched calls to the consumer tracing
 * handler. It is active only when pts.agent.dubbo26.plugin.enabled is set, because matchIfMissing
 * is false.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.consumer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.dubbo26.plugin.enabled", matchIfMissing = false)
public class DubboConsumerAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public DubboConsumerAspectPlugin() {
        this.pointcut = new DubboConsumerPointcut();
        this.enhancer = new DubboConsumerEnhancer();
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
