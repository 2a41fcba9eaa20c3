/*
 * Plugs Zuul support into the Sentinel agent plugin framework by exposing one fixed pointcut,
 * which selects where advice applies, and one enhancer, which runs there. Both are created once
 * per plugin instance and returned unchanged on every call.
 */
package com.alibaba.csp.sentinel.adapter.gateway.zuul;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "ahas.sentinel.agent.plugin.gateway.enabled", group = "ahas.sentinel.agent.plugin.group.enabled", matchIfMissing = true)
public class SpringCloudZuulAgentPlugin extends AbstractSentinelPlugin {

    private final Pointcut pointcut = new SpringCloudZuulPointcut();
    private final Enhancer enhancer = new SpringCloudZuulEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
