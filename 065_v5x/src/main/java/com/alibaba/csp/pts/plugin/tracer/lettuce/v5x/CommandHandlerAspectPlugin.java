/*
 * Bundles the pointcut on Lettuce's CommandHandler write path with the enhancer that opens a
 * client span, and registers the pair as a tracer plugin. The plugin is active only when the
 * property pts.agent.lettuce.plugin.enabled is set, because matchIfMissing is false.
 */
package com.alibaba.csp.pts.plugin.tracer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.lettuce.plugin.enabled", matchIfMissing = false)
public class CommandHandlerAspectPlugin implements AspectPlugin {

    private final Enhancer enhancer;
    private final Pointcut pointcut;

    /**
     * Both collaborators are built once here, and every getter returns the same instances, so one
     * pointcut and one enhancer serve all matched calls.
     */
    public CommandHandlerAspectPlugin() {
        this.pointcut = new CommandHandlerPointcut();
        this.enhancer = new CommandHandlerEnhancer();
    }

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
