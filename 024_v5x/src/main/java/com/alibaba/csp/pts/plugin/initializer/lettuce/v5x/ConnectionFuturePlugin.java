/*
 * Registers the connection-future interception as an initializer plugin. ConnectionFuturePointcut
 * selects the methods, and ConnectionFutureEnhancer supplies the handler that runs around them.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Active only when pts.agent.lettuce.plugin.enabled is set; because matchIfMissing is false, a
 * missing property leaves the plugin off.
 */
@Order(10)
@EnableOnProperty(value = "pts.agent.lettuce.plugin.enabled", matchIfMissing = false)
public class ConnectionFuturePlugin implements AspectPlugin {

    /**
     * 切点
     */
    private final Pointcut pointcut = new ConnectionFuturePointcut();

    /**
     * 增强器
     */
    private final Enhancer enhancer = new ConnectionFutureEnhancer();

    @Override
    public PluginType getType() {
        return PluginType.Initializer;
    }

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }

}
