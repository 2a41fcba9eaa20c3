/*
 * Registers MongoDB Connection tracing as a Tracer-type aspect plugin. It pairs
 * ConnectionPointcut, which picks the intercepted methods, with ConnectionEnhancer, which runs the
 * tracing advice. The property check keeps it off unless pts.agent.mongo.plugin.enabled matches.
 */
package com.alibaba.csp.pts.plugin.tracer.mongodb.v3x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Mongo Connection SPI
 *
 */
@Order(10) // 装配顺序
@EnableOnProperty(value = "pts.agent.mongo.plugin.enabled", matchIfMissing = false)
public class ConnectionAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    /**
     * Both collaborators are built once here, and the getters return these same instances on every
     * call.
     */
    public ConnectionAspectPlugin() {
        this.pointcut = new ConnectionPointcut();
        this.enhancer = new ConnectionEnhancer();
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
