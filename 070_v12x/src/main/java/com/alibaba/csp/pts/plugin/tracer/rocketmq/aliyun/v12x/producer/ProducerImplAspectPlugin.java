/*
 * Registers producer tracing as a Tracer plugin by pairing ProducerImplPointcut, which chooses the
 * send methods, with ProducerImplEnhancer, which supplies what runs around them.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.producer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * The plugin loads only when pts.agent.ons.plugin.enabled is set; with matchIfMissing false, an
 * absent property leaves it off.
 */
@Order(9)
@EnableOnProperty(value = "pts.agent.ons.plugin.enabled", matchIfMissing = false)
public class ProducerImplAspectPlugin implements AspectPlugin{

    private final Pointcut pointcut = new ProducerImplPointcut();

    private final Enhancer enhancer = new ProducerImplEnhancer();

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
