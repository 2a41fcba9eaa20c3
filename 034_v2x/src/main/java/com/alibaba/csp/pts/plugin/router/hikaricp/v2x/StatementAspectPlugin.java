/*
 * Pairs the statement pointcut with the statement enhancer as a Router-type plugin, so the route
 * handler's advice runs on the matched statement calls.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * The framework uses this value to rank this plugin among the others.
 */
@Order(30)
public class StatementAspectPlugin implements AspectPlugin {
    /**
     * Each instance is built once per plugin, and its getter returns that same instance every
     * time.
     */
    private final Pointcut pointcut = new StatementPointcut();
    private final Enhancer enhancer = new StatementEnhancer();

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
