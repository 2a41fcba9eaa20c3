/*
 * Registers a tracer aspect plugin for the RocketMQ 3.x producer send path, gated on the
 * pts.agent.rocket3.plugin.enabled property with matchIfMissing set to false. It pairs the
 * pointcut that selects the intercepted method with the enhancer that runs the tracing handler.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.producer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.rocket3.plugin.enabled", matchIfMissing = false)
public class MQClientAPIImplAspectPlugin implements AspectPlugin {

    /**
     * Both are built once per plugin instance, so every getter call hands back the same objects.
     */
    private final Pointcut pointcut = new MQClientAPIImplPointcut();
    private final Enhancer enhancer = new MQClientAPIImplEnhancer();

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
