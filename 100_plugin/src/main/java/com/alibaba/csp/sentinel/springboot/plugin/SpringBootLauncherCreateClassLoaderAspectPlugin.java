/*
 * Registers a Sentinel agent plugin that pairs a pointcut selecting Spring Boot's
 * Launcher.createClassLoader(List) with an after-advice enhancer that records the class loader it
 * returns.
 */
package com.alibaba.csp.sentinel.springboot.plugin;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "ahas.sentinel.agent.hacker.plugin.springboot.enabled", group = "ahas.sentinel.agent.plugin.group.enabled", matchIfMissing = true)
public class SpringBootLauncherCreateClassLoaderAspectPlugin extends AbstractSentinelPlugin {
    /**
     * Both collaborators are built once per plugin instance, so every getter call returns the same
     * pointcut and enhancer objects.
     */
    private final Pointcut pointcut = new SpringBootLauncherCreateClassLoaderPointcut();
    private final Enhancer enhancer = new SpringBootLauncherCreateClassLoaderEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
