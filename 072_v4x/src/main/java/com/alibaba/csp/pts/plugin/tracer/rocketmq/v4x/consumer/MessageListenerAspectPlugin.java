/*
 * Registers RocketMQ 4.x consumer tracing as a Tracer plugin that pairs MessageListenerPointcut
 * with MessageListenerEnhancer. It is active only when pts.agent.rocket4.plugin.enabled is set,
 * because matchIfMissing is false.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.consumer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.rocket4.plugin.enabled", matchIfMissing = false)
public class MessageListenerAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut = new MessageListenerPointcut();

    private final Enhancer enhancer = new MessageListenerEnhancer();

    public PluginType getType() {
        return PluginType.Tracer;
    }

    public Pointcut getPointcut() {
        return pointcut;
    }

    public Enhancer getEnhancer() {
        return enhancer;
    }

}
