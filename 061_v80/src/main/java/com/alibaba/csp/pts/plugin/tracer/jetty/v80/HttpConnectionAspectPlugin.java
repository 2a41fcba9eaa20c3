/*
 * Registers a tracer plugin for Jetty's HttpConnection.handleRequest, guarded by the "pts"
 * property with matchIfMissing false, so a missing property does not enable it. The constructor
 * builds the pointcut and enhancer once, and every later call to getPointcut or getEnhancer
 * returns those same instances. This plugin opens and closes the server span; ServerAspectPlugin
 * only adds tags to that span.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v80;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts", matchIfMissing = false)
public class HttpConnectionAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public HttpConnectionAspectPlugin() {
        pointcut = new HttpConnectionPointcut();
        enhancer = new HttpConnectionEnhancer();
    }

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
