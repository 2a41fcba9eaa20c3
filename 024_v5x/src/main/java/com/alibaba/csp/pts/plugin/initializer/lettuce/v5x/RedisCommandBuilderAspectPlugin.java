/*
 * Registers an initializer plugin for RedisCommandBuilder. It pairs RedisCommandBuilderPointcut
 * with RedisCommandBuilderEnhancer and is switched by the same property as the other Lettuce
 * plugins in this package.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * With matchIfMissing false, the plugin stays off unless pts.agent.lettuce.plugin.enabled is
 * present and enabled.
 */
@Order(10)
@EnableOnProperty(value = "pts.agent.lettuce.plugin.enabled", matchIfMissing = false)
public class RedisCommandBuilderAspectPlugin implements AspectPlugin {

    /**
     * 增强器
     */
    private final Enhancer enhancer;

    /**
     * 切点
     */
    private final Pointcut pointcut = new RedisCommandBuilderPointcut();

    /**
     * 构造
     */
    public RedisCommandBuilderAspectPlugin() {
        // A fresh enhancer is built for each plugin instance here, while the pointcut is created
        // at field initialization.
        enhancer = new RedisCommandBuilderEnhancer();
    }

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
