/*
 * Registers the Elasticsearch RestClient tracer with the agent's AOP framework by pairing
 * RestClientPointcut, which decides where to intercept, with RestClientEnhancer, which decides
 * what runs around the call. Both are built once in the constructor and the same instances are
 * returned by every getter call.
 */
package com.alibaba.csp.pts.plugin.tracer.elasticsearch.v6x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * With matchIfMissing false, the plugin stays off unless pts.agent.elasticsearch.plugin.enabled is
 * set.
 */
@Order(10)
@EnableOnProperty(value = {"pts.agent.elasticsearch.plugin.enabled"}, matchIfMissing = false)
public class RestClientAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public RestClientAspectPlugin() {
        this.pointcut = new RestClientPointcut();
        this.enhancer = new RestClientEnhancer();
    }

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
