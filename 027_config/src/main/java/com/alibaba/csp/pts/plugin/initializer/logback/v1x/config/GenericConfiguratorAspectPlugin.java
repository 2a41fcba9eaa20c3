/*
 * Ties this package's pointcut and enhancer together as one initializer plugin. The pointcut picks
 * logback's GenericConfigurator.doConfigure(List) calls, and the enhancer sends them to the
 * handler that builds a separate LoggerContext. Both parts are built once in the constructor, and
 * the same instances are returned on every call.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.v1x.config;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * 拦截 logback 配置解析，为影子日志构建独立的 LoggerContext
 */
@Order(10)
@EnableOnProperty(value = "pts.agent.logback.plugin.enabled", matchIfMissing = false)
public class GenericConfiguratorAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public GenericConfiguratorAspectPlugin() {
        this.pointcut = new GenericConfiguratorPointcut();
        this.enhancer = new GenericConfiguratorEnhancer();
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
