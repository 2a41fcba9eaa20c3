/*
 * Registers RestTemplate request tracing. RestTemplatePointcut selects the doExecute and
 * handleResponse methods, and RestTemplateEnhancer routes each intercepted call to the handler for
 * that method name. Both objects are created once per plugin instance.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * RestTemplateAspectPlugin.java
 *
 */
public class RestTemplateAspectPlugin implements AspectPlugin {
    /**
     * Pointcut that selects doExecute and handleResponse on RestTemplate and its subclasses.
     */
    private final Pointcut   pointcut = new RestTemplatePointcut();
    /**
     * Enhancer whose method mapping routes each intercepted call by method name.
     */
    private final Enhancer   enhancer = new RestTemplateEnhancer();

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
