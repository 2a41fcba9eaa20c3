/*
 * Registers a Router-type aspect plugin that pairs ProducerImplPointcut, which picks the
 * intercepted producer methods, with ProducerImplEnhancer, which handles them. Both objects are
 * created once per plugin instance and the getters hand back those same instances.
 */
package com.alibaba.csp.pts.plugin.router.rocketmq.aliyun.v12x.producer;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Activation hangs on the pts.agent.ons.plugin.enabled property, and matchIfMissing is false, so
 * leaving the property unset does not count as a match.
 */
@Order(30)
@EnableOnProperty(value = "pts.agent.ons.plugin.enabled", matchIfMissing = false)
public class ProducerImplAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut = new ProducerImplPointcut();
    private final Enhancer enhancer = new ProducerImplEnhancer();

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
