/*
 * Pairs a pointcut that selects the pull methods of RocketMQ's pull-consumer implementation with
 * an enhancer that wraps each call in Sentinel topic and group entries. The plugin is gated by the
 * mq plugin property.
 */
package com.alibaba.csp.sentinel.adapter.rocketmq.consumer;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty("ahas.sentinel.agent.plugin.mq.enabled")
public class DefaultMQPullConsumerImplAspectPlugin extends AbstractSentinelPlugin {

    private final Pointcut pointcut = new DefaultMQPullConsumerImplPointcut();

    private final Enhancer enhancer = new DefaultMQPullConsumerImplEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
