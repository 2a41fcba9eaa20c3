/*
 * Registers a Solr tracer plugin that pairs the HttpSolrClient pointcut with its enhancer, and the
 * agent reads both through the getters. It is active only when the property
 * pts.agent.solr.plugin.enabled is set, because matchIfMissing is false.
 */
package com.alibaba.csp.pts.plugin.tracer.solrj.v6x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@Order(10)
@EnableOnProperty(value = "pts.agent.solr.plugin.enabled", matchIfMissing = false)
public class HttpSolrClientAspectPlugin implements AspectPlugin {

    /**
     * Both fields are built once per plugin instance, so each getter returns the same object on
     * every call.
     */
    private final Pointcut pointcut = new HttpSolrClientPointcut();
    private final Enhancer enhancer = new HttpSolrClientEnhancer();

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Enhancer getEnhancer() {
        return enhancer;
    }

    @Override
    public PluginType getType() {
        return PluginType.Tracer;
    }

}
