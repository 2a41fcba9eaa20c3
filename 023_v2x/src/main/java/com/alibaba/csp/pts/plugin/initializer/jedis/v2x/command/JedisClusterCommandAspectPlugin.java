/*
 * Registers the cluster command instrumentation as an initializer plugin. It pairs the
 * JedisClusterCommand pointcut with an enhancer that passes the endpoint recorded on the cluster's
 * connection handler to each command's connection. It shares the enabling property with
 * JedisAspectPlugin, so both are on or off together.
 */
package com.alibaba.csp.pts.plugin.initializer.jedis.v2x.command;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Order 30, compared with the 10 used by JedisAspectPlugin.
 */
@Order(30)
@EnableOnProperty(value = "pts.agent.jedis.plugin.enabled", matchIfMissing = false)
public class JedisClusterCommandAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public JedisClusterCommandAspectPlugin() {
        this.pointcut = new JedisClusterCommandPointcut();
        this.enhancer = new JedisClusterCommandEnhancer();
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
