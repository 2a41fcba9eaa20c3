/*
 * Registers the Memcached client interception as a Sentinel plugin, enabled through the property
 * group in its annotation. It hands the framework one fixed pointcut, which selects the client
 * methods to intercept, and one enhancer, which guards each selected call.
 */
package com.alibaba.csp.sentinel.adapter.memcached;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "ahas.sentinel.agent.plugin.cache.enabled", group = "ahas.sentinel.agent.plugin.group.enabled", matchIfMissing = true)
public class MemcachedClientAspectPlugin extends AbstractSentinelPlugin {

    private final Pointcut pointcut = new MemcachedClientPointcut();

    private final Enhancer enhancer = new MemcachedClientEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
