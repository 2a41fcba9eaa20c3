package com.alibaba.csp.pts.tracer.api;

import pts.shade.io.opentracing.Span;

/**
 * A handler without restriction: it may close any span.
 */
public class EmptyTracingHandler implements TracingHandler {

    private static final EmptyTracingHandler INSTANCE = new EmptyTracingHandler();

    public static EmptyTracingHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean canClose(Span span, String creator) {
        return true;
    }
}
