/*
 * Registers a tracer plugin that pairs a pointcut selecting HttpClient 3.x
 * HttpMethodDirector.executeMethod calls with an enhancer that routes them to the tracing handler.
 * The plugin is active unless the property pts.agent.httpclient3.plugin.enabled turns it off,
 * because matchIfMissing is true.
 */
package com.alibaba.csp.pts.plugin.tracer.commons.httpclient.v3x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.httpclient3.plugin.enabled", matchIfMissing = true)
public class HttpMethodDirectorAspectPlugin implements AspectPlugin {
    /**
     * Pointcut and enhancer are built once per plugin instance, and the getters return these same
     * objects on every call.
     */
    private final Pointcut pointcut = new HttpMethodDirectorPointcut();
    private final Enhancer enhancer = new HttpMethodDirectorEnhancer();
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
