/*
 * Registers a tracer-type aspect plugin that pairs a pointcut with an enhancer. Both are created
 * once in the constructor and then returned by the getters, so the framework gets the same two
 * instances on every call.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.producer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.rocket4.plugin.enabled", matchIfMissing = false)
public class MQClientAPIImplAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    /**
     * Both fields are final and set only here, so each plugin instance keeps exactly one pointcut
     * and one enhancer for its whole life.
     */
    public MQClientAPIImplAspectPlugin() {
        this.pointcut = new MQClientAPIImplPointcut();
        this.enhancer = new MQClientAPIImplEnhancer();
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
