/*
 * Registers a tracer plugin that pairs the ForkJoinPool pointcut with the enhancer that wraps
 * submitted tasks. The pointcut and enhancer are built once per plugin instance, and each getter
 * returns that same object.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * The plugin is active when pts.agent.jdk.enabled allows it, and also when the property is absent.
 */
@EnableOnProperty(value = "pts.agent.jdk.enabled", matchIfMissing = true)
public class ForkJoinPoolAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut = new ForkJoinPoolPointcut();
    private final Enhancer enhancer = new ForkJoinPoolEnhancer();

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
