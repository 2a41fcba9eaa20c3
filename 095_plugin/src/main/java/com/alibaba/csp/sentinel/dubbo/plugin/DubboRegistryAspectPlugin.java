/*
 * Bundles the Dubbo registry pointcut and enhancer into one Sentinel plugin, so the bridge can get
 * from a single object both where to intercept and what to apply there.
 */
package com.alibaba.csp.sentinel.dubbo.plugin;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "ahas.sentinel.agent.plugin.dubbo.enabled", group ="ahas.sentinel.agent.plugin.group.enabled", matchIfMissing=true)
public class DubboRegistryAspectPlugin extends AbstractSentinelPlugin {

    /**
     * Both parts are built once per plugin instance, and the getters return those same objects on
     * every call.
     */
    private final Pointcut pointcut = new DubboRegistryPointcut();
    private final Enhancer enhancer = new DubboRegistryEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }

}
