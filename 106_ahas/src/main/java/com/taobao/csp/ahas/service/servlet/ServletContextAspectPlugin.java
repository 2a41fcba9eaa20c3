/*
 * Sentinel plugin that pairs the servlet context pointcut with the servlet context enhancer,
 * building a new instance of each on every call.
 */
package com.taobao.csp.ahas.service.servlet;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AbstractSentinelPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * 默认不加载
 * - 可以进行配置，是否加载servlet插件
 */
@EnableOnProperty(value = "ahas.sentinel.agent.plugin.web.servlet.enabled", matchIfMissing = false)
public class ServletContextAspectPlugin extends AbstractSentinelPlugin {
    @Override
    public Pointcut getPointcut() {
        // A new pointcut per call; it holds only fixed matchers.
        return new ServletContextPointcut();
    }

    @Override
    public Enhancer getEnhancer() {
        return new ServletContextEnhancer();
    }
}
