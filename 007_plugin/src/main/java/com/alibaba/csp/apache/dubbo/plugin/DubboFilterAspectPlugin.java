/*
 * Plugs the Dubbo filter pointcut and enhancer into the Sentinel plugin framework, handing out the
 * one instance of each that is created with the plugin. The annotation ties activation to the
 * named property and group flags, with matchIfMissing set to true.
 */
package com.alibaba.csp.apache.dubbo.plugin;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "ahas.sentinel.agent.plugin.apache.dubbo.enabled", group = "ahas.sentinel.agent.plugin.group.enabled", matchIfMissing = true)
public class DubboFilterAspectPlugin extends AbstractSentinelPlugin {

    private final Pointcut pointcut = new DubboFilterPointcut();
    private final Enhancer enhancer = new DubboFilterEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
