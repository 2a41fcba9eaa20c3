/*
 * Registers with the Sentinel agent plugin framework a pointcut, which picks the methods to
 * intercept, and an enhancer that runs before them. Because matchIfMissing is true, the plugin
 * stays active when the enabling property is absent.
 */
package com.alibaba.csp.sentinel.springboot.starter.plugin;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "ahas.sentinel.agent.plugin.springboot.starter.enabled", matchIfMissing = true)
public class SpringBootStarterAspectPlugin extends AbstractSentinelPlugin {

    /**
     * Each is built once per plugin instance, so every getter call returns the same object.
     */
    private final Pointcut pointcut = new SpringBootStarterPointcut();
    private final Enhancer enhancer = new SpringBootStarterEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }

}
