/*
 * Registers a router aspect for Hikari proxy connection calls, combining ProxyConnectionPointcut
 * with the enhancer that names ProxyConnectionEnhancerRouteHandler.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * jdbc插件
 */
@Order(30)
public class ProxyConnectionAspectPlugin implements AspectPlugin {
    /**
     * Both are created once per plugin and returned on every getter call.
     */
    private final Pointcut pointcut = new ProxyConnectionPointcut();
    private final Enhancer enhancer = new ProxyConnectionEnhancer();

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
