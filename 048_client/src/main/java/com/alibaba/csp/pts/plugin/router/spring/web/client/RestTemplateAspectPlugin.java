/*
 * Registers the RestTemplate mock interception as a Router-type aspect plugin. The pointcut
 * chooses the method to intercept, and the enhancer supplies the handler that runs around it. Both
 * are created once per plugin instance and returned on every call.
 */
package com.alibaba.csp.pts.plugin.router.spring.web.client;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
public class RestTemplateAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut = new RestTemplatePointcut();
    private final Enhancer enhancer = new RestTemplateEnhancer();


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
