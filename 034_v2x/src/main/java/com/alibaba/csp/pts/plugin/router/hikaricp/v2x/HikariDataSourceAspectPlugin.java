/*
 * Registers a router aspect that pairs a pointcut on HikariDataSource.getConnection with the
 * enhancer that names HikariDataSourceEnhancerRouteHandler. The framework reads the type, pointcut
 * and enhancer through the three getters.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
public class HikariDataSourceAspectPlugin implements AspectPlugin {
    /**
     * Both are built once per plugin instance, so each getter returns the same object on every
     * call.
     */
    private final Pointcut pointcut = new HikariDataSourcePointcut();
    private final Enhancer enhancer = new HikariDataSourceEnhancer();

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
