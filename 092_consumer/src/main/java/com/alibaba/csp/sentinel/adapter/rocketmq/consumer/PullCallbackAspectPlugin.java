/*
 * Pairs a pointcut that matches pull callbacks with an enhancer that runs each onSuccess call
 * inside a Sentinel entry named after the callback's class. The plugin is gated by the mq plugin
 * property.
 */
package com.alibaba.csp.sentinel.adapter.rocketmq.consumer;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty("ahas.sentinel.agent.plugin.mq.enabled")
public class PullCallbackAspectPlugin extends AbstractSentinelPlugin {

    private final Pointcut pointcut = new PullCallbackPointcut();

    private final Enhancer enhancer = new PullCallbackEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
