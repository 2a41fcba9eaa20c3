/*
 * Registers a tracer plugin that pairs FilteringWebHandlerPointcut, which selects where to
 * intercept, with FilteringWebHandlerEnhancer, which supplies the advice. The bridge framework
 * reads both through the getters and treats the plugin as the Tracer type.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.webflux.v5x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
public class FilteringWebHandlerAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    /**
     * Builds one pointcut and one enhancer per plugin instance; the getters hand back these same
     * objects on every call.
     */
    public FilteringWebHandlerAspectPlugin() {
        pointcut = new FilteringWebHandlerPointcut();
        enhancer = new FilteringWebHandlerEnhancer();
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
