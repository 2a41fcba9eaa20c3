package com.alibaba.csp.pts.tracer.plugin.sofa.async;

import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;

/**
 * The trace context of the thread that created an asynchronous task, captured by
 * {@link AsyncTraceContextSupport#capture()}.
 */
public class AsyncTraceContext {

    private final SofaTracerSpan span;

    AsyncTraceContext(SofaTracerSpan span) {
        this.span = span;
    }

    SofaTracerSpan getSpan() {
        return span;
    }
}
