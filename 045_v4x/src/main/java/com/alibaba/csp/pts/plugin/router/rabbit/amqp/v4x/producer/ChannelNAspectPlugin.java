/*
 * Registers, as a Router-type aspect plugin, the pairing of ChannelNPointcut and ChannelNEnhancer
 * so that publishes through the RabbitMQ ChannelN class can be intercepted for mocking. It uses
 * the same order value and enable property as the consumer plugin, so one property setting governs
 * both.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.producer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.rabbit.plugin.enabled", matchIfMissing = false)
public class ChannelNAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;

    private final Enhancer enhancer;

    /**
     * Both collaborators are created once here, and the getters hand back the same instances.
     */
    public ChannelNAspectPlugin() {
        this.pointcut = new ChannelNPointcut();
        this.enhancer = new ChannelNEnhancer();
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
