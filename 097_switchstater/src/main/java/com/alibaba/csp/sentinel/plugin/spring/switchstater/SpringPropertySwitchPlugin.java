/*
 * Pairs SpringPropertySwitchPointcut with SpringPropertySwitchEnhancer as one plugin. The plugin
 * is switched by its own property and a group property, and is on when the property is missing.
 */
package com.alibaba.csp.sentinel.plugin.spring.switchstater;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@EnableOnProperty(value = "ahas.switch.agent.plugin.spring.property.enabled", group = "ahas.switch.agent.plugin.group.enabled", matchIfMissing = true)
public class SpringPropertySwitchPlugin extends AbstractSentinelPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    /**
     * One pointcut and one enhancer are built per plugin and the getters always return these same
     * instances.
     */
    public SpringPropertySwitchPlugin() {
        pointcut = new SpringPropertySwitchPointcut();
        enhancer = new SpringPropertySwitchEnhancer();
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
