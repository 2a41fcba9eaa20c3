/*
 * Registers interception of OkHttp calls as a Router-type plugin with order 20. It is enabled when
 * the pts.agent.ok.httpclient4.plugin.enabled property is absent. The pointcut picks which Call
 * methods are woven, and the enhancer supplies the advice. Both are built once in the constructor,
 * and the getters return those same instances.
 */
package com.alibaba.csp.pts.plugin.router.okhttp.v4x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(20)
// default true
@EnableOnProperty(value = "pts.agent.ok.httpclient4.plugin.enabled", matchIfMissing = true)
public class CallAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;

    private final Enhancer enhancer;

    public CallAspectPlugin() {
        pointcut =  new CallPointcut();
        enhancer = new CallEnhancer();
    }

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
