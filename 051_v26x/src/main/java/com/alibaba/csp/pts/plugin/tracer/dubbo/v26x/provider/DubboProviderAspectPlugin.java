/*
 * Registers the provider-side Dubbo tracer as a Tracer-type aspect plugin. It pairs the pointcut
 * for Dubbo's proxy invoker with the enhancer that sends matched calls to the provider tracing
 * handler. It turns on only with pts.agent.dubbo26.plugin.enabled, since matchIfMissing is false.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.provider;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.dubbo26.plugin.enabled", matchIfMissing = false)
public class DubboProviderAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public DubboProviderAspectPlugin() {
        this.pointcut = new DubboProviderPointcut();
        this.enhancer = new DubboProviderEnhancer();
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
