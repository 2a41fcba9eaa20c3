/*
 * Registers an initializer-type aspect plugin for Redisson connection managers, gated on the
 * pts.agent.redisson.plugin.enabled property with matchIfMissing set to false. It pairs
 * ConnectionManagerPointcut, which selects what is intercepted, with ConnectionManagerEnhancer,
 * which routes each match to the endpoint handler.
 */
package com.alibaba.csp.pts.plugin.initializer.redisson.v2x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.redisson.plugin.enabled", matchIfMissing = false)
public class ConnectionManagerAspectPlugin implements AspectPlugin {

    /**
     * Pointcut and enhancer are built once per plugin instance, and the same objects are returned
     * on every getter call.
     */
    private final Pointcut pointcut = new ConnectionManagerPointcut();
    private final Enhancer enhancer = new ConnectionManagerEnhancer();

    @Override
    public PluginType getType() {
        return PluginType.Initializer;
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
