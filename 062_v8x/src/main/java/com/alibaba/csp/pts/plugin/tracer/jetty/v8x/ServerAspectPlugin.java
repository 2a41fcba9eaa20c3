/*
 * Registers a second tracer plugin for Server.handle(AbstractHttpConnection), which Jetty calls
 * from inside handleRequest. Its advice therefore runs nested inside the connection-level span and
 * can add details to it. It uses the same order and property gating as the connection plugin.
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
public class ServerAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut = new ServerPointcut();
    private final Enhancer enhancer = new ServerEnhancer();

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
