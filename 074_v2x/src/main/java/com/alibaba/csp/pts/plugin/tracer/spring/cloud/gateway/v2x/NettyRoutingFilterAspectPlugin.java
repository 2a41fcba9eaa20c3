/*
 * Registers the pointcut and enhancer that hook NettyRoutingFilter's header-filter list as a
 * tracer plugin with order 10. It is active only when pts.agent.spring.cloud.gateway.enabled is
 * set, and stays off when the property is absent.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.cloud.gateway.v2x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.spring.cloud.gateway.enabled", matchIfMissing = false)
public class NettyRoutingFilterAspectPlugin implements AspectPlugin {
    /**
     * One pointcut and one enhancer are created per plugin instance and returned on every call.
     */
    private final Pointcut pointcut = new NettyRoutingFilterPointcut();
    private final Enhancer enhancer = new NettyRoutingFilterEnhancer();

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
