/*
 * Registers a Router-type aspect plugin that is active only when the property
 * pts.agent.logback.plugin.enabled is set, and stays off when the property is missing. It pairs a
 * pointcut on logback's Logger.callAppenders with an enhancer that diverts test-traffic log
 * events.
 */
package com.alibaba.csp.pts.plugin.router.logback.v1x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * 路由切面
 *
 */
@Order(30)
@EnableOnProperty(value = "pts.agent.logback.plugin.enabled", matchIfMissing = false)
public class LoggerAspectPlugin implements AspectPlugin {

    /**
     * The pointcut and enhancer are built once per plugin, and the same instances are returned on
     * every call.
     */
    private final Pointcut pointcut = new LoggerPointcut();
    private final Enhancer enhancer = new LoggerEnhancer();

    @Override
    public PluginType getType() {
        return PluginType.Router;
    }

    @Override
    public Pointcut getPointcut() {
        return this.pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return this.enhancer;
    }

}
