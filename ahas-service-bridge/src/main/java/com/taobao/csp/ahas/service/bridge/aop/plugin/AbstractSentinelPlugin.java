package com.taobao.csp.ahas.service.bridge.aop.plugin;

/**
 * Base of the Sentinel plugins: their type is always {@link PluginType#SENTINEL}.
 */
public abstract class AbstractSentinelPlugin implements SentinelPlugin {

    @Override
    public PluginType getType() {
        return PluginType.SENTINEL;
    }

    @Override
    public abstract Pointcut getPointcut();

    @Override
    public abstract Enhancer getEnhancer();
}
