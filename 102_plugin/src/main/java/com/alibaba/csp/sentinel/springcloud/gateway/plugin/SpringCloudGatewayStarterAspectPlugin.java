package com.alibaba.csp.sentinel.springcloud.gateway.plugin;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Adds the embedded Sentinel Spring Cloud Gateway starter adapter jar to the application
 * class loader while Spring factories are being loaded.
 */
@EnableOnProperty(value = "ahas.sentinel.agent.plugin.gateway.enabled", matchIfMissing = true)
public class SpringCloudGatewayStarterAspectPlugin extends AbstractSentinelPlugin {
    /**
     * The pointcut and enhancer are created once per plugin instance and the same objects are
     * returned on every call.
     */
    private final Pointcut pointcut = new SpringCloudGatewayStarterPointcut();
    private final Enhancer enhancer = new SpringCloudGatewayStarterEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
