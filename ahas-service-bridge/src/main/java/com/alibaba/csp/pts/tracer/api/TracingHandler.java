package com.alibaba.csp.pts.tracer.api;

import pts.shade.io.opentracing.Span;

/**
 * The party that opens or closes a span. A span remembers the class name of the handler that opened
 * it (its creator); a close is carried out only when the closing handler accepts that creator.
 */
public interface TracingHandler {

    /**
     * @param span    the span to close
     * @param creator class name of the handler that opened the span
     * @return whether this handler may close the span
     */
    boolean canClose(Span span, String creator);
}
