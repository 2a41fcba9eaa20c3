/*
 * Registers a router-type aspect plugin that pairs the LoggerConfig callAppenders pointcut with
 * the enhancer that reroutes matched calls. The plugin is switched on through the
 * pts.agent.log4j.plugin.enabled property and stays off when that property is absent, since
 * matchIfMissing is false.
 */
package com.alibaba.csp.pts.plugin.router.log4j2.v2x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.log4j.plugin.enabled", matchIfMissing = false)
public class LoggerConfigAspectPlugin implements AspectPlugin {
    /**
     * Both collaborators are built once per plugin instance, and every getter call returns the
     * same objects.
     */
    private final Pointcut pointcut = new LoggerConfigPointcut();
    private final Enhancer enhancer = new LoggerConfigEnhancer();

    @Override
    public PluginType getType() {
        return PluginType.Router;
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
