/*
 * Registers HTTP client request creation for tracing by pairing HttpAccessorPointcut, which
 * selects the createRequest methods to intercept, with HttpAccessorEnhancer, which adds trace
 * headers to the request those methods create. Both objects are built once per plugin instance,
 * and the same ones are returned on every call.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * HttpAccessor Aspect Plugin
 *
 */
public class HttpAccessorAspectPlugin implements AspectPlugin {
    private final Pointcut   pointcut = new HttpAccessorPointcut();
    private final Enhancer   enhancer = new HttpAccessorEnhancer();

    @Override
    public PluginType getType() {
        // Declares this plugin as a Tracer-type plugin.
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
