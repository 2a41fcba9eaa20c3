/*
 * Registers a Router plugin that intercepts cluster slot calculation so that shadowed keys are
 * hashed by their shadow name. It shares the connection plugin's order value and enabling
 * property, and it stays inactive unless pts.agent.jedis.plugin.enabled is set.
 */
package com.alibaba.csp.pts.plugin.router.jedis.v2x.key;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.jedis.plugin.enabled", matchIfMissing = false)
public class JedisClusterCRC16AspectPlugin implements AspectPlugin {
    private final Pointcut pointcut = new JedisClusterCRC16Pointcut();
    private final Enhancer enhancer = new JedisClusterCRC16Enhancer();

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
