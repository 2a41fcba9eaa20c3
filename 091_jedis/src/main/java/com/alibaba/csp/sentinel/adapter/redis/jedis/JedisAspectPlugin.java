/*
 * Registers Jedis call interception with the Sentinel bridge, enabled only when both the cache
 * plugin and group properties are set. It pairs a JedisPointcut choosing what to intercept with a
 * JedisEnhancer guarding each intercepted call.
 */
package com.alibaba.csp.sentinel.adapter.redis.jedis;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Jedis 插件
 *
 */
@EnableOnProperty(value = "ahas.sentinel.agent.plugin.cache.enabled",
    group = "ahas.sentinel.agent.plugin.group.enabled", matchIfMissing = false)
public class JedisAspectPlugin extends AbstractSentinelPlugin {

    /**
     * Both collaborators are created once per plugin and the same instances are returned on every
     * call.
     */
    private final Pointcut pointcut = new JedisPointcut();
    private final Enhancer enhancer = new JedisEnhancer();
    public JedisAspectPlugin() {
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
