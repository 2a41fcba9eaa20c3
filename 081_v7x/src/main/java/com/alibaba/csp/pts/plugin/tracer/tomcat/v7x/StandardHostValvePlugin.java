/*
 * Registers a tracer-type aspect plugin with order 10 that pairs the StandardHostValve pointcut
 * with its dispatching enhancer. Both are built once per plugin instance and returned on every
 * call.
 */
package com.alibaba.csp.pts.plugin.tracer.tomcat.v7x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * 服务端接口调用指标记录
 */
@Order(10)
public class StandardHostValvePlugin implements AspectPlugin {

    private final Pointcut pointcut = new StandardHostValvePointcut();

    private final Enhancer enhancer = new StandardHostValveEnhancer();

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
