/*
 * Registers, as a Router-type aspect plugin, the pairing of ConsumerDispatcherPointcut with
 * ConsumerDispatcherEnhancer so that message deliveries in the RabbitMQ client can be intercepted
 * for mocking. Whether it is active depends on the pts.agent.rabbit.plugin.enabled property.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.consumer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.rabbit.plugin.enabled", matchIfMissing = false)
public class ConsumerDispatcherAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;

    private final Enhancer enhancer;

    /**
     * Pointcut and enhancer are built once per plugin instance, and the getters return those same
     * objects on every call.
     */
    public ConsumerDispatcherAspectPlugin() {
        this.pointcut = new ConsumerDispatcherPointcut();
        this.enhancer = new ConsumerDispatcherEnhancer();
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
