/*
 * Pairs the pointcut on RedisCommand completion methods with the enhancer that finishes the client
 * span. It uses the same enabling property as the CommandHandler plugin, so it is also off unless
 * pts.agent.lettuce.plugin.enabled is set, and both plugins carry Order 10.
 */
package com.alibaba.csp.pts.plugin.tracer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.lettuce.plugin.enabled", matchIfMissing = false)
public class RedisCommandAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    /**
     * The collaborators are built once and shared by all matched calls.
     */
    public RedisCommandAspectPlugin() {
        this.pointcut = new RedisCommandPointcut();
        this.enhancer = new RedisCommandEnhancer();
    }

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
