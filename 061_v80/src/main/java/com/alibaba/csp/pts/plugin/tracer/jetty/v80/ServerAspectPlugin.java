/*
 * Registers a second tracer plugin for Server.handle(HttpConnection), guarded by the same "pts"
 * property with matchIfMissing false. Its handler only adds tags to the span opened by the
 * HttpConnection plugin: route pattern, error and status code. The pointcut and enhancer are built
 * once in the constructor and returned by the getters.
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
public class ServerAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public ServerAspectPlugin() {
        pointcut = new ServerPointcut();
        enhancer = new ServerEnhancer();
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
