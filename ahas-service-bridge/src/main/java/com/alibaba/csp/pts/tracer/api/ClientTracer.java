package com.alibaba.csp.pts.tracer.api;

import pts.shade.io.opentracing.Span;

/**
 * Client side spans: calls that leave the application.
 */
public interface ClientTracer extends Tracer {

    /**
     * Opens a client span as child of the current span and makes it the current span.
     */
    Span clientSend(TracingHandler handler);

    /**
     * Closes the span with the result code if the handler accepts its creator, and makes its parent
     * the current span again.
     */
    void clientReceived(Span span, String resultCode, TracingHandler handler);
}
