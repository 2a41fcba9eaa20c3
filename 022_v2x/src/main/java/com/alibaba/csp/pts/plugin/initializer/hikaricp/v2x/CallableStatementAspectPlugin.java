/*
 * Registers an initializer-type aspect plugin that pairs CallableStatementPointcut with
 * CallableStatementEnhancer, which runs the parameter handler around the matched calls. Both are
 * created once per plugin instance, and the getters always hand back those same objects.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class CallableStatementAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    public CallableStatementAspectPlugin() {
        this.pointcut = new CallableStatementPointcut();
        this.enhancer = new CallableStatementEnhancer();
    }

    @Override
    public PluginType getType() {
        return PluginType.Initializer;
    }

    @Override
    public Pointcut getPointcut() {
        return this.pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return this.enhancer;
    }
}
