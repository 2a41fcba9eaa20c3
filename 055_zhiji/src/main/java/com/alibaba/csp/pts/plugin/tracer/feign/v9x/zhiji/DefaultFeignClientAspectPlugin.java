/*
 * Registers the tracer plugin around feign.Client.execute, the call that actually sends a request.
 * It is gated on the same property as the resolve plugin and is likewise off when that property is
 * absent. It pairs the execute pointcut with its enhancer.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value="pts.agent.xxljob.feign.plugin.enabled", matchIfMissing = false)
public class DefaultFeignClientAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut = new DefaultFeignClientPointcut();
    private final Enhancer enhancer = new DefaultFeignClientEnhancer();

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
