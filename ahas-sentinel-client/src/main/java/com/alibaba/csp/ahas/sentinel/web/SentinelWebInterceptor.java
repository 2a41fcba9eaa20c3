package com.alibaba.csp.ahas.sentinel.web;

/**
 * Sentinel's web MVC interceptor: each handled request is a resource named after its URL pattern.
 */
public class SentinelWebInterceptor extends com.alibaba.csp.sentinel.adapter.spring.webmvc.SentinelWebInterceptor {

    public SentinelWebInterceptor(com.alibaba.csp.sentinel.adapter.spring.webmvc.config.SentinelWebMvcConfig config) {
        super(config);
    }
}
