/*
 * Plugs Executor interception into the agent framework as a tracer plugin. It pairs
 * ExecutorPointcut, which picks the execute methods to intercept, with ExecutorEnhancer, which
 * wraps their task arguments before each call. Both are created once per plugin instance, and the
 * getters hand out those same objects.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * 拦截java原生线程池
 *
 */
@Order(10)
@EnableOnProperty(value = "pts.agent.jdk.enabled", matchIfMissing = true)
public class ExecutorAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut = new ExecutorPointcut();
    private final Enhancer enhancer = new ExecutorEnhancer();

    @Override
    public PluginType getType() {
        return PluginType.Tracer;
    }

    @Override
    public Pointcut getPointcut() {
        return this.pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return this.enhancer;
    }

}
