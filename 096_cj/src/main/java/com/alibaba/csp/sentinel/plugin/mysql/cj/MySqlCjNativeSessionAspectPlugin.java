/*
 * Supplies the Sentinel plugin for the MySQL cj driver by pairing NativeSessionPointcut, which
 * picks the driver call to intercept, with NativeSessionEnhancer, which wraps that call in flow
 * control. The plugin is enabled only when both the db plugin property and the plugin group
 * property are set.
 */
package com.alibaba.csp.sentinel.plugin.mysql.cj;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * MySql cj 驱动插件配置
 */
@EnableOnProperty(value = {"ahas.sentinel.agent.plugin.db.enabled"}, group = "ahas.sentinel.agent.plugin.group.enabled", matchIfMissing = false)
public class MySqlCjNativeSessionAspectPlugin extends AbstractSentinelPlugin {

    // One pointcut and one enhancer are created per plugin instance, and the getters always return
    // these same objects.
    private final Pointcut pointcut = new NativeSessionPointcut();

    private final Enhancer enhancer = new NativeSessionEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }

}
