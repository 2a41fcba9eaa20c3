/*
 * Registers a router-type aspect plugin that pairs the CommandArgs pointcut with the CommandArgs
 * enhancer. The plugin is gated by the property "pts.agent.lettuce.plugin.enabled" with
 * matchIfMissing set to false. The framework reads the type, pointcut and enhancer through the
 * getters, and each plugin instance builds its own pointcut and enhancer once.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.lettuce.plugin.enabled", matchIfMissing = false)
public class CommandArgsAspectPlugin implements AspectPlugin {

    private final Enhancer enhancer;
    private final Pointcut pointcut = new CommandArgsPointcut();

    public CommandArgsAspectPlugin() {
        this.enhancer = new CommandArgsEnhancer();
    }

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
