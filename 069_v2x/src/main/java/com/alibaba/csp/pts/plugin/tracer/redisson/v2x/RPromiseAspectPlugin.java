/*
 * Registers the aspect that closes Redis command spans when Redisson completes a promise, pairing
 * RPromisePointcut with RPromiseEnhancer as a tracer plugin. It uses the same enabling property as
 * the command plugin, so the two are switched on or off together.
 */
package com.alibaba.csp.pts.plugin.tracer.redisson.v2x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.redisson.plugin.enabled", matchIfMissing = false)
public class RPromiseAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut = new RPromisePointcut();
    private final Enhancer enhancer = new RPromiseEnhancer();
    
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
