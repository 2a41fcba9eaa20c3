/*
 * Registers, as an initializer plugin, the interception of AbstractRedisAsyncCommands
 * construction. RedisAsyncCommandsPointcut selects the methods, and RedisAsyncCommandsEnhancer
 * supplies the handler.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Uses the same pts.agent.lettuce.plugin.enabled switch as the other Lettuce plugins in this
 * package, so they turn on and off together.
 */
@Order(10)
@EnableOnProperty(value = "pts.agent.lettuce.plugin.enabled", matchIfMissing = false)
public class RedisAsyncCommandsAspectPlugin implements AspectPlugin {

    /**
     * 切点
     */
    private final Pointcut pointcut = new RedisAsyncCommandsPointcut();

    /**
     * 增强器
     */
    private final Enhancer enhancer = new RedisAsyncCommandsEnhancer();

    @Override
    public PluginType getType() {
        return PluginType.Initializer;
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
