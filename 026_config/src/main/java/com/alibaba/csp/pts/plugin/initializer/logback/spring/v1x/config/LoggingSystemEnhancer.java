/*
 * Routes intercepted calls by method name, sending getLoggerContext calls to the context handler
 * and initialize calls to the initialize handler; each handler is named by its fully qualified
 * class name, not by a class reference.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.spring.v1x.config;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DispatchEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;

import java.util.HashMap;
import java.util.Map;

public class LoggingSystemEnhancer extends DispatchEnhancer {

    @Override
    protected Map<String, EnhancerHandler> createMethodMapping() {
        // Keys must equal the method names the pointcut selects, or those calls find no entry
        // here.
        Map<String, EnhancerHandler> mapping = new HashMap<String, EnhancerHandler>(2);
        mapping.put("getLoggerContext", new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.logback.spring.v1x.config.LoggingSystemEnhancerContextHandler"));
        mapping.put("initialize", new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.logback.spring.v1x.config.LoggingSystemEnhancerInitializeHandler"));
        return mapping;
    }
}
