/*
 * Declares the Elasticsearch routing plugin. It is a Router-type aspect with order 30, and it is
 * active only when pts.agent.elasticsearch.plugin.enabled is set; when the property is missing it
 * stays off. It pairs the performRequest pointcut with the enhancer that rewrites index names.
 */
package com.alibaba.csp.pts.plugin.router.elasticsearch.v6x;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * @description org.elasticsearch.client.RestHighLevelClient#performRequest 的路由插件
 */
@Order(30)
@EnableOnProperty(value = "pts.agent.elasticsearch.plugin.enabled", matchIfMissing = false)
public class RestClientAspectPlugin implements AspectPlugin {

    /**
     * The pointcut and enhancer are each built once per plugin, so every getter call hands the
     * framework the same instance.
     */
    private final Pointcut pointcut = new RestClientPointcut();

    private final Enhancer enhancer = new RestClientEnhancer();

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
