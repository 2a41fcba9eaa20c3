/*
 * Registers the RedisClient interception as an initializer plugin. RedisClientPointcut picks one
 * constructor plus the connect methods, and RedisClientEnhancer supplies the handler that records
 * the endpoint and passes it on.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.lettuce.plugin.enabled", matchIfMissing = false)
public class RedisClientAspectPlugin implements AspectPlugin {

    /**
     * 增强器
     */
    private final Enhancer enhancer;

    /**
     * 切点
     */
    private final Pointcut pointcut = new RedisClientPointcut();

    /**
     * 构造
     */
    public RedisClientAspectPlugin() {
        // The enhancer is built in the constructor and the pointcut at field initialization, so
        // each plugin instance owns its own pair.
        enhancer = new RedisClientEnhancer();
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
