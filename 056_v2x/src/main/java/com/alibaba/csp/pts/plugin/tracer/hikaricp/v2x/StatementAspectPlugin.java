/*
 * Registers a tracer-type aspect that pairs the statement pointcut, which picks the calls to
 * intercept, with the statement enhancer, which handles them; both are built once per plugin and
 * the same instances are returned on every call.
 */
package com.alibaba.csp.pts.plugin.tracer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class StatementAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut = new StatementPointcut();
    private final Enhancer enhancer = new StatementEnhancer();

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
