/*
 * Registers a Router-type aspect plugin that pairs a pointcut on Druid pool connection requests
 * with the enhancer that reroutes them.
 */
package com.alibaba.csp.pts.plugin.router.druid.v1x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(40)
public class DruidDataSourceAspectPlugin implements AspectPlugin {
    /**
     * Each plugin instance builds its pointcut and enhancer once, and the getters below always
     * hand back these same objects.
     */
    private final Pointcut pointcut = new DruidDataSourcePointcut();
    private final Enhancer enhancer = new DruidDataSourceEnhancer();

    @Override
    public PluginType getType() {
        return PluginType.Router;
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
