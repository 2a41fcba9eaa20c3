/*
 * Registers an Initializer-type aspect plugin that pairs a pointcut on the XmlConfiguration
 * constructors with an enhancer whose handler builds a shadow logging configuration. The pointcut
 * and enhancer are created once and returned unchanged on every call. Order 10 and the
 * pts.agent.log4j.plugin.enabled property, with matchIfMissing false, decide when the framework
 * applies it.
 */
package com.alibaba.csp.pts.plugin.initializer.log4j2.v2x.config;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Constructors of org.apache.logging.log4j.core.config.xml.XmlConfiguration
 */
@Order(10)
@EnableOnProperty(value = "pts.agent.log4j.plugin.enabled", matchIfMissing = false)
public class XmlConfigurationAspectPlugin implements AspectPlugin {

    private final Pointcut pointcut;
    private final Enhancer enhancer;

    /**
     * Both collaborators are built here so that the getters always hand back the same instances.
     */
    public XmlConfigurationAspectPlugin() {
        pointcut = new XmlConfigurationPointcut();
        enhancer = new XmlConfigurationEnhancer();
    }

    @Override
    public PluginType getType() {
        return PluginType.Initializer;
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
