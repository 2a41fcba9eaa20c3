package com.alibaba.csp.ahas.sentinel.web;

import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.DefaultBlockExceptionHandler;

/**
 * Sentinel's web MVC config with a block answer in place: a blocked request gets HTTP 429 and
 * "Blocked by Sentinel (flow limiting)" instead of the exception.
 */
public class SentinelWebMvcConfig extends com.alibaba.csp.sentinel.adapter.spring.webmvc.config.SentinelWebMvcConfig {

    public SentinelWebMvcConfig() {
        setBlockExceptionHandler(new DefaultBlockExceptionHandler());
    }
}
