/*
 * Registers the Redisson command tracing aspect by pairing the pointcut that picks
 * CommandAsyncService.async with the enhancer that traces it, as a tracer plugin. It is active
 * only when pts.agent.redisson.plugin.enabled is set, because matchIfMissing is false.
 */
package com.alibaba.csp.pts.plugin.tracer.redisson.v2x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.redisson.plugin.enabled", matchIfMissing = false)
public class CommandAsyncServiceAspectPlugin implements AspectPlugin {
    /**
     * Pointcut and enhancer are built once per plugin instance, and the same objects are returned
     * on every call.
     */
    private final Pointcut pointcut = new CommandAsyncServicePointcut();
    private final Enhancer enhancer = new CommandAsyncServiceEnhancer();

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
