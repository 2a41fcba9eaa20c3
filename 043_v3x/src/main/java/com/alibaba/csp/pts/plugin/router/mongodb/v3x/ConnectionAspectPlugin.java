/*
 * Plugs interception of MongoDB connection calls into the agent as a Router-type plugin. The
 * pointcut picks which calls are intercepted, and the enhancer supplies the handlers that run on
 * them. The annotations make it active only when the property "pts.agent.mongo.plugin.enabled" is
 * set, because matchIfMissing is false.
 */
package com.alibaba.csp.pts.plugin.router.mongodb.v3x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.mongo.plugin.enabled", matchIfMissing = false)
public class ConnectionAspectPlugin implements AspectPlugin {

    /**
     * Both collaborators are created once per plugin instance, and the getters return these same
     * objects on every call.
     */
    private final Pointcut pointcut = new ConnectionPointcut();
    private final Enhancer enhancer = new ConnectionEnhancer();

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
        return this.enhancer;
    }
}
