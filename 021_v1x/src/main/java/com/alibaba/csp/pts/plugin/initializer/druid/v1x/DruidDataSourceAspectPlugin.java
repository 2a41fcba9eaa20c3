/*
 * Registers a Druid initializer with the aspect bridge by pairing a pointcut for DruidDataSource
 * initialization with an enhancer that runs the filter-installing handler. Each plugin instance
 * creates both once, and the getters return those same objects.
 */
package com.alibaba.csp.pts.plugin.initializer.druid.v1x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(value = 30)
public class DruidDataSourceAspectPlugin implements AspectPlugin {
    private final Pointcut pointcut = new DruidDataSourcePointcut();
    private final Enhancer enhancer = new DruidDataSourceEnhancer();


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
