/*
 * Registers tracing for single-message consumption on MessageListener.consume(Message,
 * ConsumeContext), reporting itself as a Tracer plugin. It supplies the matching pointcut and an
 * enhancer that routes calls to MessageListenerEnhancerTracingHandler. It is enabled only when
 * pts.agent.ons.plugin.enabled is set, since matchIfMissing is false.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * @see com.aliyun.openservices.ons.api.MessageListener#consume(Message, ConsumeContext)
 */
@Order(9)
@EnableOnProperty(value = "pts.agent.ons.plugin.enabled", matchIfMissing = false)
public class MessageListenerAspectPlugin implements AspectPlugin {

    /**
     * Both are created once per plugin instance and returned by the getters on every call.
     */
    private final Pointcut pointcut = new MessageListenerPointcut();
    private final Enhancer enhancer = new MessageListenerEnhancer();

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
