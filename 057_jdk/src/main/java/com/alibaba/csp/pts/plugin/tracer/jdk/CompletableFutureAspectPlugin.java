/*
 * Registers a tracer plugin that pairs CompletableFuturePointcut, which picks the methods to
 * intercept, with CompletableFutureEnhancer, which rewrites their arguments. The plugin is enabled
 * by the pts.agent.jdk.enabled property and also stays on when that property is not set.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "pts.agent.jdk.enabled", matchIfMissing = true)
public class CompletableFutureAspectPlugin implements AspectPlugin {

    /**
     * Both are created once per plugin instance, and every getter call returns the same object.
     */
    private final Pointcut pointcut = new CompletableFuturePointcut();
    private final Enhancer enhancer = new CompletableFutureEnhancer();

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
