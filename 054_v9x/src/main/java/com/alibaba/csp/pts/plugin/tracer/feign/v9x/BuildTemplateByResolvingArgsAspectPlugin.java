/*
 * Registers a tracer plugin that pairs a pointcut on feign's argument-resolving template builder
 * with an enhancer that records the request method and URL before and after resolution. The
 * DefaultFeignClient plugin later reads that record when it traces the HTTP call. The plugin is
 * gated on the pts.agent.feign.plugin.enabled property, with matchIfMissing set to true.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "pts.agent.feign.plugin.enabled", matchIfMissing = true)
public class BuildTemplateByResolvingArgsAspectPlugin implements AspectPlugin {

    /**
     * Both collaborators are built once per plugin instance, so each getter call returns the same
     * object.
     */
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
