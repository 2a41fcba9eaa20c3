/*
 * Registers the initializer plugin for prepared statements. It pairs PreparedStatementPointcut,
 * which picks the setter, batch and clear methods of HikariProxyPreparedStatement, with
 * PreparedStatementEnhancer, which records their effect. Both are created once per plugin.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class PreparedStatementAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public PreparedStatementAspectPlugin() {
        this.pointcut = new PreparedStatementPointcut();
        this.enhancer = new PreparedStatementEnhancer();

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
