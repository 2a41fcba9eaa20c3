/*
 * Registers a tracer plugin that pairs HttpChannelPointcut, which picks the methods to intercept,
 * with HttpChannelEnhancer, which runs HttpChannelEnhancerTracingHandler around them. The
 * framework reads the type, pointcut and enhancer through the three getters.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v9x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts", matchIfMissing = false)
public class HttpChannelAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut;
    private final Enhancer enhancer;

    /**
     * Both are built once here, so every getPointcut and getEnhancer call returns the same
     * instances.
     */
    public HttpChannelAspectPlugin() {
        pointcut = new HttpChannelPointcut();
        enhancer = new HttpChannelEnhancer();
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
