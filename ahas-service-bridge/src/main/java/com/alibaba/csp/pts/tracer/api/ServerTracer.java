package com.alibaba.csp.pts.tracer.api;

import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsFormat;

import java.util.Map;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;

/**
 * Server side spans: requests and messages that enter the application.
 */
public interface ServerTracer extends Tracer {

    /**
     * Reads a context written in {@link PtsFormat.Builtin#PTS_HEADER} format.
     *
     * @return null when the headers carry no context
     */
    SpanContext extractFromHeaders(Map<String, String> headers);

    SpanContext extractFromHeaders(Map<String, String> headers, PtsFormat<Map<String, String>> format);

    /**
     * Opens a server span as child of the parent (of the current span when the parent is null, a root
     * span when neither exists) and makes it the current span.
     */
    Span serverReceived(SpanContext parent, TracingHandler handler);

    /**
     * Closes the span with the result code if the handler (null: any) accepts its creator.
     */
    void serverSend(Span span, String resultCode, TracingHandler handler);

    /**
     * Records the calling application found in the tracing headers.
     */
    void setClientApp(Span span, Map<String, String> headers);

    void setClientApp(Span span, String clientApp, String clientIp);
}
