/*
 * Registers a router-type plugin for Tablestore SyncClient calls that stays off unless the
 * property pts.agent.tablestore.plugin.enabled enables it; an absent property means off. The
 * framework takes the methods to intercept from the pointcut and the advice from the enhancer.
 */
package com.alibaba.csp.pts.plugin.router.tablestore.v5x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.tablestore.plugin.enabled", matchIfMissing = false)
public class SyncClientAspectPlugin implements AspectPlugin {
    /**
     * Both are created once per plugin instance and the same objects are returned on every call.
     */
    private final Pointcut pointcut = new SyncClientPointcut();
    private final Enhancer enhancer = new SyncClientEnhancer();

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
