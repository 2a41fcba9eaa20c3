/*
 * Supplies the bridge with a pointcut and an enhancer, which together make the Sentinel
 * interceptor register itself whenever a matching MyBatis class is built. Each plugin instance
 * creates the pair once and returns the same objects on every call.
 */
package com.alibaba.csp.sentinel.adapter.mybatis;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "ahas.sentinel.agent.plugin.mybatis.enabled", group = "ahas.sentinel.agent.plugin.group.enabled", matchIfMissing = true)
public class MyBatisRegistryAspectPlugin extends AbstractSentinelPlugin {

    /**
     * Built once per plugin; getPointcut returns this same instance.
     */
    private final Pointcut pointcut = new MyBatisRegistryPointcut();

    private final Enhancer enhancer = new MyBatisRegistryEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }
}
