/*
 * Registers method mocking as a Router-type aspect plugin, annotated with order 30. It pairs one
 * pointcut, which chooses the classes and methods to intercept, with one enhancer that handles
 * each intercepted call.
 */
package com.alibaba.csp.pts.plugin.router.method;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
public class MethodMockAspectPlugin implements AspectPlugin {

    /**
     * The pointcut reads the mock rules in its own constructor, so the rules present when this
     * plugin is built decide what gets intercepted.
     */
    private final Pointcut pointcut = new MethodMockPointcut();
    private final Enhancer enhancer = new MethodMockEnhancer();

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
