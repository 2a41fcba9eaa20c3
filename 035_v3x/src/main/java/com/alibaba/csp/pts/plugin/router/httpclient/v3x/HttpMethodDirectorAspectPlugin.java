/*
 * Registers the HttpClient 3.x executeMethod interception as a Router plugin at order 30, pairing
 * a pointcut that selects the method with an enhancer that mocks it. It is active unless the
 * pts.agent.httpclient3.plugin.enabled property says otherwise, because matchIfMissing is true.
 * The pointcut and enhancer are built once per plugin instance and the same objects are returned
 * on every call.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v3x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(30)
@EnableOnProperty(value = "pts.agent.httpclient3.plugin.enabled", matchIfMissing = true)
public class HttpMethodDirectorAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut = new HttpMethodDirectorPointcut();
    private final Enhancer enhancer = new HttpMethodDirectorEnhancer();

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
