/*
 * Registers the tracer plugin that stores trace context in ForkJoinTask instances at construction
 * and restores it around exec. It uses the same enabling property as the pool plugin.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Gives this plugin an explicit ordering value; the ForkJoinPool plugin declares none.
 */
@Order(10)
@EnableOnProperty(value = "pts.agent.jdk.enabled", matchIfMissing = true)
public class ForkJoinTaskAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut = new ForkJoinTaskPointcut();
    private final Enhancer enhancer = new ForkJoinTaskEnhancer();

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
