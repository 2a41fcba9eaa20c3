/*
 * Pairs a pointcut that matches concurrent message listeners with an enhancer that runs each
 * consumeMessage call inside a Sentinel entry named after the listener class. The plugin is gated
 * by the mq plugin property.
 */
package com.alibaba.csp.sentinel.adapter.rocketmq.consumer;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty("ahas.sentinel.agent.plugin.mq.enabled")
public class MessageListenerConcurrentlyAspectPlugin extends AbstractSentinelPlugin {

    private final Pointcut pointcut = new MessageListenerConcurrentlyPointcut();

    private final Enhancer enhancer = new MessageListenerConcurrentlyEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
