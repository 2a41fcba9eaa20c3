/*
 * Supplies the tracing plugin for Spring AsyncTaskExecutor task submission: it pairs a pointcut,
 * which picks the executor methods to intercept, with an enhancer, which wraps the task passed to
 * them. It reports itself as a Tracer-type plugin.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.core.async;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 *
 * AsyncTaskExecutor
 *
 * 1. SimpleAsyncTaskExecutor
 * 2. ThreadPoolTaskExecutor
 * 3. others
 * extending org.springframework.core.task.AsyncTaskExecutor
 */

@Order(10)
@EnableOnProperty(value = "pts.agent.spring.async.enabled", matchIfMissing = true)
public class AsyncTaskExecutorAspectPlugin implements AspectPlugin {
    /**
     * Built once per plugin instance, so every getPointcut and getEnhancer call hands back the
     * same objects.
     */
    private final Pointcut pointcut = new AsyncTaskExecutorPointcut();
    private final Enhancer enhancer = new AsyncTaskExecutorEnhancer();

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
