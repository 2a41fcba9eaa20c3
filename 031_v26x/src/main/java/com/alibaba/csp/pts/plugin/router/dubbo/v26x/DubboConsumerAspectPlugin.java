/*
 * Registers a router-type plugin that pairs the pointcut picking out Dubbo consumer proxy calls
 * with the enhancer that may mock them. The framework reads the type, pointcut and enhancer
 * through the getters. It is active only when pts.agent.dubbo26.plugin.enabled is set, because
 * matchIfMissing is false.
 */
package com.alibaba.csp.pts.plugin.router.dubbo.v26x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.dubbo26.plugin.enabled", matchIfMissing = false)
public class DubboConsumerAspectPlugin implements AspectPlugin {

    /**
     * One pointcut and one enhancer are created per plugin instance, and every getter call returns
     * that same instance.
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
