/*
 * Pairs a pointcut picking the build method of gRPC's client channel builder with an enhancer
 * that, before build runs, appends a Sentinel gRPC client interceptor to the builder's
 * interceptors list.
 */
package com.alibaba.csp.sentinel.adapter.grpc.client;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "ahas.sentinel.agent.plugin.grpc.enabled", group = "ahas.sentinel.agent.plugin.group.enabled", matchIfMissing = true)
public class AbstractManagedChannelImplBuilderAspectPlugin extends AbstractSentinelPlugin {

    /**
     * Both parts are built once per plugin, and the getters return these same objects on each
     * call.
     */
    private final Pointcut pointcut = new AbstractManagedChannelImplBuilderPointcut();
    private final Enhancer enhancer = new AbstractManagedChannelImplBuilderEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
