/*
 * Registers an initializer-type aspect plugin that pairs a pointcut choosing the logging methods
 * to intercept with an enhancer that sends each intercepted call to its handler.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.spring.v1x.config;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.logback.plugin.enabled", matchIfMissing = false)
public class LoggingSystemAspectPlugin implements AspectPlugin {

    /**
     * Both objects are created once per plugin instance, and the getters return these same
     * instances on every call.
     */
    private final Pointcut pointcut = new LoggingSystemPointcut();
    private final Enhancer enhancer = new LoggingSystemEnhancer();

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
