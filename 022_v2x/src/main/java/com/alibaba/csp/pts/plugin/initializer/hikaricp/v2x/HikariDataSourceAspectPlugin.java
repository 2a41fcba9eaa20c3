/*
 * Registers the initializer plugin that intercepts HikariDataSource.getConnection, pairing
 * HikariDataSourcePointcut with HikariDataSourceEnhancer. Both are built once in the constructor
 * and returned unchanged by the getters.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
public class HikariDataSourceAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public HikariDataSourceAspectPlugin() {
        this.pointcut = new HikariDataSourcePointcut();
        this.enhancer = new HikariDataSourceEnhancer();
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
