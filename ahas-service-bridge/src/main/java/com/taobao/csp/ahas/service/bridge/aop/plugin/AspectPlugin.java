package com.taobao.csp.ahas.service.bridge.aop.plugin;

/**
 * A plugin woven into the application: its pointcut selects classes and methods, its enhancer runs
 * around them. Found through META-INF/services.
 */
public interface AspectPlugin {

    PluginType getType();

    Pointcut getPointcut();

    Enhancer getEnhancer();
}
