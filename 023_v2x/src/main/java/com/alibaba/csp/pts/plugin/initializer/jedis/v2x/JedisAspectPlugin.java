/*
 * Registers the Jedis constructor instrumentation as an initializer-type aspect plugin. It pairs a
 * pointcut that selects the BinaryJedis and BinaryJedisCluster constructors with an enhancer that
 * records each instance's endpoint. Both collaborators are built once in the constructor, and the
 * getters return them unchanged.
 */
package com.alibaba.csp.pts.plugin.initializer.jedis.v2x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * The plugin shares its enabling property with the cluster command plugin. Because matchIfMissing
 * is false, both stay off unless the property is set.
 */
@Order(10)
@EnableOnProperty(value = "pts.agent.jedis.plugin.enabled", matchIfMissing = false)
public class JedisAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public JedisAspectPlugin() {
        this.pointcut = new JedisPointcut();
        this.enhancer = new JedisEnhancer();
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
