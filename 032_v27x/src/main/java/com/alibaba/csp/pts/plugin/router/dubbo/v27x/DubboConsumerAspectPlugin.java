/*
 * Registers a router-type aspect plugin that hands the framework one Dubbo consumer pointcut and
 * one matching enhancer. It is switched on by the property pts.agent.dubbo27.plugin.enabled and
 * also counts as enabled when that property is absent.
 */
package com.alibaba.csp.pts.plugin.router.dubbo.v27x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.dubbo27.plugin.enabled", matchIfMissing = true)
public class DubboConsumerAspectPlugin implements AspectPlugin {

    /**
     * Created once per plugin instance, so every getPointcut and getEnhancer call returns the same
     * objects.
     */
    private final Pointcut pointcut = new DubboConsumerPointcut();

    private final Enhancer enhancer = new DubboConsumerEnhancer();

    @Override
    public PluginType getType() {
        return PluginType.Router;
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
