/*
 * Supplies the advice for the createRequest calls selected by HttpAccessorPointcut. It passes the
 * handler's fully qualified class name to DefaultEnhancerHandler rather than an instance.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

/**
 * HttpAccessorEnhancer.java 为 HttpAccessor.createRequest 创建的请求注入 tracing 头
 *
 */
public class HttpAccessorEnhancer extends DefaultEnhancer {

    public HttpAccessorEnhancer() {
        // This string must match the handler's package and class name exactly, since it is the
        // only reference to that class here.
        super(new DefaultEnhancerHandler(
                "com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync.HttpAccessorEnhancerTracingHandler"));
    }
}
