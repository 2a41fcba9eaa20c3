/*
 * Registers a tracer plugin that hooks Feign's request-template resolution step. It is gated on
 * the property pts.agent.xxljob.feign.plugin.enabled, with matchIfMissing false, so an absent
 * property does not count as a match. It pairs the resolve pointcut with its enhancer, and both
 * are created once per plugin instance.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "pts.agent.xxljob.feign.plugin.enabled", matchIfMissing = false)
public class BuildTemplateByResolvingArgsAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut = new BuildTemplateByResolvingArgsPointcut();
    private final Enhancer enhancer = new BuildTemplateByResolvingArgsEnhancer();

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
