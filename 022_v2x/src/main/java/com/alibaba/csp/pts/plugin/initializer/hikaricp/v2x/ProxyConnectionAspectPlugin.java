/*
 * Registers the initializer plugin for connections. It pairs ProxyConnectionPointcut, which picks
 * prepareStatement and prepareCall on HikariProxyConnection, with ProxyConnectionEnhancer, which
 * attaches the SQL text to each returned statement. Both are created once and returned by the
 * getters.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class ProxyConnectionAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public ProxyConnectionAspectPlugin() {
        this.pointcut = new ProxyConnectionPointcut();
        this.enhancer = new ProxyConnectionEnhancer();

    }

    @Override
    public PluginType getType() {
        return PluginType.Initializer;
    }

    @Override
    public Pointcut getPointcut() {
        return this.pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return this.enhancer;
    }
}
