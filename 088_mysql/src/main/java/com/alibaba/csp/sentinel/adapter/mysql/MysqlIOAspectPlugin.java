/*
 * Registers MySQL query interception with the Sentinel agent by pairing a MysqlIOPointcut, which
 * picks the method to intercept, with a MysqlIOEnhancer, which wraps each call in an entry.
 */
package com.alibaba.csp.sentinel.adapter.mysql;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * matchIfMissing is false, so the plugin is enabled only when this property is set.
 */
@EnableOnProperty(value = "ahas.sentinel.agent.plugin.db.enabled", group = "ahas.sentinel.agent.plugin.group.enabled", matchIfMissing = false)
public class MysqlIOAspectPlugin extends AbstractSentinelPlugin {

    private final Pointcut pointcut = new MysqlIOPointcut();

    private final Enhancer enhancer = new MysqlIOEnhancer();

    @Override
    public Pointcut getPointcut() {
        return this.pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return this.enhancer;
    }

}
