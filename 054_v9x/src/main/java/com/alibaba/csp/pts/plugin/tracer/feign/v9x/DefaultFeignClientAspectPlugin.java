/*
 * Registers the tracer plugin that wraps feign.Client.execute with span creation and trace-header
 * injection. Its pointcut and enhancer are built once and returned on every call. It shares the
 * same enabling property as the template-resolution plugin, so the two are switched on or off
 * together.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * <p>
 * Description: 增强feign.Client
 */
@EnableOnProperty(value = "pts.agent.feign.plugin.enabled", matchIfMissing = true)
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
