/*
 * Hooks Sentinel flow control into RabbitMQ consumers as an agent plugin, switched on by the mq
 * plugin property named in the annotation. It pairs a pointcut that picks the intercepted method
 * with an enhancer that supplies the advice run around it.
 */
package com.alibaba.csp.sentinel.adapter.rabbitmq.consumer;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty("ahas.sentinel.agent.plugin.mq.enabled")
public class DefaultConsumerAspectPlugin extends AbstractSentinelPlugin{

    /**
     * Built once per plugin, so every getPointcut and getEnhancer call hands back the same
     * instances.
     */
    private final Pointcut pointcut = new DefaultConsumerPointcut();

    private final Enhancer enhancer = new DefaultConsumerEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut ;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer ;
    }

}
