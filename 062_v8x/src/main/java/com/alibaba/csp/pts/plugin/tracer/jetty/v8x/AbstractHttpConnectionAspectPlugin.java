/*
 * Registers a tracer plugin that weaves the handler behind AbstractHttpConnectionEnhancer into
 * Jetty's AbstractHttpConnection.handleRequest, as selected by AbstractHttpConnectionPointcut. The
 * pointcut and enhancer are built once per plugin instance and handed out by the getters. The
 * annotation ties it to the "pts" property, with matchIfMissing false.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v8x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts", matchIfMissing = false)
public class AbstractHttpConnectionAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut = new AbstractHttpConnectionPointcut();
    private final Enhancer enhancer = new AbstractHttpConnectionEnhancer();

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
