/*
 * Registers a tracer-type aspect plugin that pairs a pointcut choosing Jedis client methods with
 * an enhancer that runs the Jedis tracing handler. The plugin is active only when the property
 * pts.agent.jedis.plugin.enabled is set, because matchIfMissing is false. Both parts are built
 * once in the constructor, and the getters return those same instances on every call.
 */
package com.alibaba.csp.pts.plugin.tracer.jedis.v2x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.jedis.plugin.enabled", matchIfMissing = false)
public class JedisAspectPlugin implements AspectPlugin {

    private final Enhancer enhancer;
    private final Pointcut pointcut;

    public JedisAspectPlugin() {
        this.pointcut = new JedisPointcut();
        this.enhancer = new JedisEnhancer();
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
