/*
 * Registers a tracer plugin that pairs the Netty timer-task pointcut with the enhancer that
 * carries trace context into timer tasks; both objects are built once per plugin and returned
 * unchanged by the getters.
 */
package com.alibaba.csp.pts.plugin.tracer.netty.v4x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
public class NettyTimerAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut = new NettyTimerPointcut();

    private final Enhancer enhancer = new NettyTimerEnhancer();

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
