/*
 * Registers a router-type aspect plugin that pairs the RedissonObject naming pointcut with its
 * route enhancer. Because matchIfMissing is false, it is active only when the property
 * pts.agent.redisson.plugin.enabled is set.
 */
package com.alibaba.csp.pts.plugin.router.redisson.v2x.key;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = {"pts.agent.redisson.plugin.enabled"}, matchIfMissing = false)
public class RedissonObjectAspectPlugin implements AspectPlugin {

    // Both are created once per plugin instance, and the getters return these same objects.
    private final Pointcut pointcut = new RedissonObjectPointcut();
    private final Enhancer enhancer = new RedissonObjectEnhancer();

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
