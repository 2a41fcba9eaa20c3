/*
 * Registers a Router plugin that pairs the Connection.sendCommand pointcut with the enhancer
 * running the route and tracing handlers. It is active only when the property
 * pts.agent.jedis.plugin.enabled is set, because matchIfMissing is false. The pointcut and
 * enhancer are built once per plugin instance and the same objects are returned on every call.
 */
package com.alibaba.csp.pts.plugin.router.jedis.v2x.key;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.jedis.plugin.enabled", matchIfMissing = false)
public class ConnectionAspectPlugin implements AspectPlugin {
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
        return enhancer;
    }
}
