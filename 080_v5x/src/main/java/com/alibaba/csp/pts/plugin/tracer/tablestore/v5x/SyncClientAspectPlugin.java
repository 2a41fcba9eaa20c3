/*
 * Registers a tracer plugin for the Tablestore 5.x SyncClient by pairing a pointcut, which picks
 * the intercepted methods, with an enhancer, which runs the tracing advice; the annotation ties
 * activation to the pts.agent.tablestore.plugin.enabled property.
 */
package com.alibaba.csp.pts.plugin.tracer.tablestore.v5x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Tablestore同步客户端插件（SDK版本：5）
 *
 */
@Order(10)
@EnableOnProperty(value = "pts.agent.tablestore.plugin.enabled", matchIfMissing = false)
public class SyncClientAspectPlugin implements AspectPlugin {

    /**
     * Both collaborators are built once per plugin instance, and the getters return these same
     * objects each time.
     */
    private final Pointcut pointcut = new SyncClientPointcut();
    private final Enhancer enhancer = new SyncClientEnhancer();

    @Override
    public PluginType getType() {
        return PluginType.Tracer;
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
