package com.alibaba.csp.pts.tracer.api;

import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsFormat;

import java.nio.charset.Charset;
import java.util.Map;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;

/**
 * Operations on the spans of the current thread shared by client and server side.
 */
public interface Tracer {

    Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    /**
     * @return the span of the current thread, null when none
     */
    Span currentSpan();

    /**
     * @return whether the current span carries a load-test marker other than NORMAL
     */
    boolean hasTestBag();

    /**
     * @return whether the current span carries the given load-test marker
     */
    boolean hasTestBag(TestBagEnum testBag);

    String getTraceId(Span span);

    /**
     * @return the load-test marker value of the span, null when none
     */
    String getTestBag(Span span);

    boolean isSampled(Span span);

    String getTag(Span span, String key);

    Integer getTagInt(Span span, String key);

    void setTag(Span span, String key, String value);

    void setTag(Span span, String key, Number value);

    void setRpcApi(Span span, Integer rpcType, String rpcApi);

    void setRpcEndpoint(Span span, String endpoint);

    /**
     * Recorded for sampled spans only.
     */
    void setRpcParam(Span span, String param);

    /**
     * Recorded for sampled spans only.
     */
    void setRpcBody(Span span, String body);

    /**
     * Recorded for sampled spans only.
     */
    void setPointcut(Span span, String pointcut);

    void setRpcException(Span span, Throwable throwable);

    /**
     * @return whether the key is one of the headers written by {@link #injectIntoHeaders(SpanContext)}
     */
    boolean isTracingHeader(String key);

    /**
     * Writes the context in {@link PtsFormat.Builtin#PTS_HEADER} format.
     *
     * @return a new mutable map
     */
    Map<String, String> injectIntoHeaders(SpanContext spanContext);

    Map<String, String> injectIntoHeaders(SpanContext spanContext, PtsFormat<Map<String, String>> format);
}
