/*
 * Registers a router-type aspect plugin at order 30. The plugin pairs a pointcut that selects
 * Lettuce expire-style command builder methods with an enhancer that caps their expiry times. It
 * is active only when pts.agent.lettuce.plugin.enabled is set, and stays off when that property is
 * missing.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x.expire;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.lettuce.plugin.enabled", matchIfMissing = false)
public class RedisCommandBuilderAspectPlugin implements AspectPlugin {

    private final Enhancer        enhancer;

    /**
     * Both collaborators are created once per plugin instance, and the getters always return these
     * same objects.
     */
    private final Pointcut        pointcut = new RedisCommandBuilderPointcut();

    public RedisCommandBuilderAspectPlugin() {
        enhancer = new RedisCommandBuilderEnhancer();
    }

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
