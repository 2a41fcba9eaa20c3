/*
 * Registers a router aspect that checks execution on Hikari proxy prepared and callable
 * statements. It pairs PreparedStatementPointcut with the enhancer that names
 * PreparedStatementEnhancerCheckHandler.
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
public class PreparedStatementAspectPlugin implements AspectPlugin {
    /**
     * Both are created once per plugin and returned on every getter call.
     */
    private final Pointcut pointcut = new PreparedStatementPointcut();
    private final Enhancer enhancer = new PreparedStatementEnhancer();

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
