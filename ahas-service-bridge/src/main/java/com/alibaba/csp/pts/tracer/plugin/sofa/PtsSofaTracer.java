/*
 * Implements client and server tracing on one SOFATracer, which the constructor builds after
 * registering both pts header formats and a shared digest reporter. clientSend and serverReceived
 * open a span through start, which tags its kind and the opening handler's class name, and make it
 * the thread's current span. clientReceived and serverSend go through close, which asks the
 * handler about that name, puts the saved parent back as current and finishes the span once.
 * Readers return null or false for spans that are not SofaTracerSpans, and writers skip null spans
 * and null values.
 */
package com.alibaba.csp.pts.tracer.plugin.sofa;

import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsFormat;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsHeaderFormatter;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsHeaderJsonFormatter;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsTracerConstants;
import com.alibaba.csp.pts.tracer.plugin.sofa.reporter.DigestFileReporter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pts.shade.com.alipay.common.tracer.core.SofaTracer;
import pts.shade.com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import pts.shade.com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.registry.TracerFormatRegistry;
import pts.shade.com.alipay.common.tracer.core.reporter.facade.Reporter;
import pts.shade.com.alipay.common.tracer.core.samplers.Sampler;
import pts.shade.com.alipay.common.tracer.core.samplers.SamplingStatus;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.io.opentracing.Tracer.SpanBuilder;

/**
 * The pts tracer on SOFATracer: spans live in SOFATracer's thread context, finished spans go to the
 * trace digest file ({@link DigestFileReporter}).
 */
public class PtsSofaTracer implements ClientTracer, ServerTracer {

    /**
     * These are the values start writes to the span-kind tag, one for each side of a call.
     */
    private static final String CLIENT = "client";
    private static final String SERVER = "server";

    private final SofaTracer sofaTracer;

    public PtsSofaTracer() {
        // The formatters are registered before the tracer is built, so inject and extract find one
        // for either pts format. The registry is static, so every new instance registers them
        // again.
        TracerFormatRegistry.register(PtsFormat.Builtin.PTS_HEADER, new PtsHeaderFormatter());
        TracerFormatRegistry.register(PtsFormat.Builtin.PTS_HEADER_JSON, new PtsHeaderJsonFormatter());
        Reporter reporter = new DigestFileReporter();
        // One reporter serves both sides, so client and server spans end up in the same digest
        // file.
        this.sofaTracer = new SofaTracer.Builder("pts").withClientReporter(reporter).withServerReporter(reporter)
            .withSampler(new ContinueSampler()).build();
    }

    @Override
    public Span currentSpan() {
        return context().getCurrentSpan();
    }

    @Override
    public Span clientSend(TracingHandler handler) {
        // With no current span, the new span starts as a root and its parent pointer stays null.
        // That pointer is what close later restores as the current span.
        SofaTracerSpan parent = context().getCurrentSpan();
        SofaTracerSpan span = start(CLIENT, parent == null ? null : parent.getSofaTracerSpanContext(), handler);
        span.setParentSofaTracerSpan(parent);
        context().push(span);
        return span;
    }

    @Override
    public void clientReceived(Span span, String resultCode, TracingHandler handler) {
        close(span, resultCode, handler);
    }

    @Override
    public Span serverReceived(SpanContext parent, TracingHandler handler) {
        // The current span is popped and kept as the parent pointer, so serverSend's close brings
        // it back even when the trace context comes from headers. Example: with current span A and
        // headers carrying context C, the new span is a child of C, and closing it makes A current
        // again.
        SofaTracerSpan current = context().pop();
        if (parent == null && current != null) {
            parent = current.getSofaTracerSpanContext();
        }
        SofaTracerSpan span = start(SERVER, parent, handler);
        span.setParentSofaTracerSpan(current);
        context().push(span);
        return span;
    }

    @Override
    public void serverSend(Span span, String resultCode, TracingHandler handler) {
        close(span, resultCode, handler);
    }

    private SofaTracerSpan start(String kind, SpanContext parent, TracingHandler handler) {
        // The operation name starts empty until setRpcApi replaces it. A span opened with a null
        // handler gets no creator tag, so a later handler's canClose receives null for it.
        SpanBuilder builder = sofaTracer.buildSpan("").withTag(PtsTracerConstants.TAG_SPAN_KIND, kind);
        if (parent != null) {
            builder.asChildOf(parent);
        }
        if (handler != null) {
            builder.withTag(PtsTracerConstants.TAG_CREATOR, handler.getClass().getName());
        }
        return (SofaTracerSpan) builder.start();
    }

    /**
     * Finishes the span (once) when the handler accepts its creator; if it is the current span, its
     * parent (or nothing) becomes current.
     */
    private void close(Span span, String resultCode, TracingHandler handler) {
        if (!(span instanceof SofaTracerSpan)) {
            return;
        }
        SofaTracerSpan sofaSpan = (SofaTracerSpan) span;
        // A null handler skips this check. If the handler refuses, the span stays open and the
        // current span is left unchanged.
        if (handler != null && !handler.canClose(span, sofaSpan.getTagsWithStr().get(PtsTracerConstants.TAG_CREATOR))) {
            return;
        }
        SofaTraceContext context = context();
        // The context is rewound only when this span is current. Closing some other span leaves
        // the current one alone.
        if (context.getCurrentSpan() == sofaSpan) {
            context.pop();
            context.push(sofaSpan.getParentSofaTracerSpan());
        }
        // This check comes after the context step, so a second close still rewinds the context but
        // does not tag or finish the span again.
        if (sofaSpan.getEndTime() > 0) {
            return;
        }
        // The result code is tagged before finish so the reported span carries it. A null code
        // adds no tag.
        setTag(sofaSpan, PtsTracerConstants.TAG_RESULT_CODE, resultCode);
        sofaSpan.finish();
    }

    @Override
    public boolean hasTestBag() {
        String testBag = getTestBag(currentSpan());
        // Any non-empty value other than NORMAL's counts. "1" gives true, and so would an unknown
        // "2"; "0", "" and null give false.
        return testBag != null && !testBag.isEmpty() && !TestBagEnum.NORMAL.getValue().equals(testBag);
    }

    @Override
    public boolean hasTestBag(TestBagEnum testBag) {
        // The comparison is exact and does not trim, unlike TestBagEnum.isRedirect. A stored " 1"
        // fails here for REDIRECT but passes isRedirect.
        return testBag != null && testBag.getValue().equals(getTestBag(currentSpan()));
    }

    @Override
    public String getTraceId(Span span) {
        return span instanceof SofaTracerSpan ? ((SofaTracerSpan) span).getSofaTracerSpanContext().getTraceId() : null;
    }

    @Override
    public String getTestBag(Span span) {
        if (!(span instanceof SofaTracerSpan)) {
            return null;
        }
        // The marker is read from the span context's system baggage, not from a tag.
        return ((SofaTracerSpan) span).getSofaTracerSpanContext().getSysBaggageItem(PtsTracerConstants.TEST_BAGGAGE_KEY);
    }

    @Override
    public boolean isSampled(Span span) {
        return span instanceof SofaTracerSpan && ((SofaTracerSpan) span).getSofaTracerSpanContext().isSampled();
    }

    @Override
    public String getTag(Span span, String key) {
        if (!(span instanceof SofaTracerSpan)) {
            return null;
        }
        SofaTracerSpan sofaSpan = (SofaTracerSpan) span;
        String value = sofaSpan.getTagsWithStr().get(key);
        // String tags take precedence. A numeric tag comes back as text only when no string tag
        // has the key; for example, a numeric rpc type of 6 returns "6".
        if (value == null && sofaSpan.getTagsWithNumber().get(key) != null) {
            value = String.valueOf(sofaSpan.getTagsWithNumber().get(key));
        }
        return value;
    }

    @Override
    public Integer getTagInt(Span span, String key) {
        if (!(span instanceof SofaTracerSpan)) {
            return null;
        }
        Number value = ((SofaTracerSpan) span).getTagsWithNumber().get(key);
        // Only numeric tags are read, and intValue truncates: a string tag "6" gives null, and a
        // numeric 3.9 gives 3.
        return value == null ? null : value.intValue();
    }

    @Override
    public void setTag(Span span, String key, String value) {
        // A null value is skipped rather than written, so any earlier value under the key stays in
        // place.
        if (span != null && value != null) {
            span.setTag(key, value);
        }
    }

    @Override
    public void setTag(Span span, String key, Number value) {
        if (span != null && value != null) {
            span.setTag(key, value);
        }
    }

    @Override
    public void setRpcApi(Span span, Integer rpcType, String rpcApi) {
        if (span == null) {
            return;
        }
        // The Integer goes through the Number overload, so the type is stored as a numeric tag. If
        // the API is null, the operation name stays empty.
        setTag(span, PtsTracerConstants.TAG_RPC_TYPE, rpcType);
        setTag(span, PtsTracerConstants.TAG_RPC_API, rpcApi);
        if (rpcApi != null) {
            span.setOperationName(rpcApi);
        }
    }

    @Override
    public void setRpcEndpoint(Span span, String endpoint) {
        setTag(span, PtsTracerConstants.TAG_RPC_ENDPOINT, endpoint);
    }

    @Override
    public void setRpcParam(Span span, String param) {
        // isSampled is false for null spans and for spans that are not SofaTracerSpans, so nothing
        // is written for them; setRpcBody and setPointcut behave the same way.
        if (isSampled(span)) {
            setTag(span, PtsTracerConstants.TAG_RPC_PARAM, param);
        }
    }

    @Override
    public void setRpcBody(Span span, String body) {
        if (isSampled(span)) {
            setTag(span, PtsTracerConstants.TAG_RPC_BODY, body);
        }
    }

    @Override
    public void setPointcut(Span span, String pointcut) {
        if (isSampled(span)) {
            setTag(span, PtsTracerConstants.TAG_POINTCUT, pointcut);
        }
    }

    @Override
    public void setRpcException(Span span, Throwable throwable) {
        if (throwable != null) {
            String message = throwable.getMessage();
            // With no message, the class name is used instead; for example, new
            // IllegalStateException() gives "java.lang.IllegalStateException".
            setTag(span, PtsTracerConstants.TAG_ERROR_MESSAGE, message == null ? throwable.getClass().getName() : message);
        }
    }

    @Override
    public void setClientApp(Span span, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Keys match case-insensitively and the loop does not stop at the first match, so when
            // several keys match, the one iterated last wins. No client IP is taken from the
            // headers.
            if (PtsTracerConstants.APP_HEADER.equalsIgnoreCase(entry.getKey())) {
                setClientApp(span, entry.getValue(), null);
            }
        }
    }

    @Override
    public void setClientApp(Span span, String clientApp, String clientIp) {
        if (clientApp != null && !clientApp.isEmpty()) {
            setTag(span, PtsTracerConstants.TAG_CLIENT_APP, clientApp);
        }
        if (clientIp != null && !clientIp.isEmpty()) {
            setTag(span, PtsTracerConstants.TAG_CLIENT_IP, clientIp);
        }
    }

    @Override
    public boolean isTracingHeader(String key) {
        // This is a case-insensitive prefix test; a key shorter than the prefix never matches.
        return key != null && key.regionMatches(true, 0, PtsTracerConstants.HEADER_PREFIX, 0,
            PtsTracerConstants.HEADER_PREFIX.length());
    }

    @Override
    public Map<String, String> injectIntoHeaders(SpanContext spanContext) {
        return injectIntoHeaders(spanContext, PtsFormat.Builtin.PTS_HEADER);
    }

    @Override
    public Map<String, String> injectIntoHeaders(SpanContext spanContext, PtsFormat<Map<String, String>> format) {
        // A new map is made on every call, so callers may add to it. A null context gives an empty
        // map.
        Map<String, String> headers = new HashMap<String, String>(8);
        if (spanContext != null) {
            sofaTracer.inject(spanContext, format, headers);
        }
        return headers;
    }

    @Override
    public SpanContext extractFromHeaders(Map<String, String> headers) {
        return extractFromHeaders(headers, PtsFormat.Builtin.PTS_HEADER);
    }

    @Override
    public SpanContext extractFromHeaders(Map<String, String> headers, PtsFormat<Map<String, String>> format) {
        // Null headers return null without calling SOFATracer.
        return headers == null ? null : sofaTracer.extract(format, headers);
    }

    private static SofaTraceContext context() {
        // The context is looked up on every call, so each method works on the calling thread's
        // spans.
        return SofaTraceContextHolder.getSofaTraceContext();
    }

    /**
     * A root span is sampled; any other span keeps the decision it inherited (SOFATracer asks the
     * sampler again when it reports a span without parent span, which must not turn an upstream "off"
     * into "on").
     */
    private static class ContinueSampler implements Sampler {

        @Override
        public SamplingStatus sample(SofaTracerSpan span) {
            SamplingStatus status = new SamplingStatus();
            // A span with no references is a root and is always sampled. A child keeps its
            // context's flag, so a span continuing an unsampled upstream context stays unsampled.
            status.setSampled(span.getSpanReferences() == null || span.getSpanReferences().isEmpty()
                || span.getSofaTracerSpanContext().isSampled());
            // The sampler adds no tags of its own.
            status.setTags(Collections.<String, Object>emptyMap());
            return status;
        }

        @Override
        public String getType() {
            return "pts-continue";
        }

        @Override
        public void close() {
        }
    }
}
