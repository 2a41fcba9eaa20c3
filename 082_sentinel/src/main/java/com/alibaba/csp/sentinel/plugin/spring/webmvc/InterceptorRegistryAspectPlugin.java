/*
 * Pairs a pointcut that picks InterceptorRegistry#getInterceptors with an enhancer that runs after
 * that call and adds Sentinel's web interceptor to the returned list. Both are built once per
 * plugin instance, and the getters return those same objects.
 */
package com.alibaba.csp.sentinel.plugin.spring.webmvc;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "ahas.sentinel.agent.plugin.web.spring.enabled", group = "ahas.sentinel.agent.plugin.group.enabled", matchIfMissing = true)
public class InterceptorRegistryAspectPlugin extends AbstractSentinelPlugin {

    private final Pointcut pointcut = new InterceptorRegistryPointcut();
    private final Enhancer enhancer = new InterceptorRegistryEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
