/*
 * Registers ExecutorService interception as a tracer plugin. It pairs ExecutorServicePointcut,
 * which chooses submit, invokeAny and invokeAll, with ExecutorServiceEnhancer, which wraps their
 * task arguments before each call. It uses the same order value and enabling property as
 * ExecutorAspectPlugin, so that one property switches both JDK plugins together.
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
public class ExecutorServiceAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut = new ExecutorServicePointcut();
    private final Enhancer enhancer = new ExecutorServiceEnhancer();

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
