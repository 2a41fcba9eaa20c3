package com.taobao.csp.ahas.service.bridge.aop.plugin;

import com.alibaba.csp.pts.tracer.api.TracingHandler;

import pts.shade.io.opentracing.Span;

/**
 * Base of the handlers that open and close trace spans. By default a handler may close only the
 * spans it opened itself, i.e. whose creator is its own class name.
 */
public abstract class BaseTracingEnhancerHandler implements EnhancerHandler, TracingHandler {

    @Override
    public boolean canClose(Span span, String creator) {
        return getClass().getName().equals(creator);
    }
}
