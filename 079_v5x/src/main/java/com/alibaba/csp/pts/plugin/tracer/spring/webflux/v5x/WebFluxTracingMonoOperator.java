/*
 * Mono operator that wraps the rest of a WebFlux filter chain so that one server span covers the
 * request. On subscribe, it removes any inherited Span key from the Reactor context the first
 * time. It then reuses the exchange's stored span, or creates a new one from the incoming tracing
 * headers. It hands that span to WebFilterTracingSubscriber, which closes it when the chain
 * terminates. The span is kept in the exchange attribute "_pts_current_span" so later
 * subscriptions reuse it.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.webflux.v5x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

import reactor.core.CoreSubscriber;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoOperator;
import reactor.util.context.Context;

@SuppressWarnings("unchecked")
class WebFluxTracingMonoOperator extends MonoOperator<Void, Void> implements TracingHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebFluxTracingMonoOperator.class);


    private static final String SPAN_REQUEST_ATTR = "_pts_current_span";

    final ServerWebExchange exchange;

    /**
     * One flag per operator instance: only its first subscription strips the Span key from the
     * downstream context.
     */
    final AtomicBoolean initialSpanRemoved = new AtomicBoolean(false);

    final SofaTracerSpan currentSpan;

    WebFluxTracingMonoOperator(Mono<? extends Void> source, ServerWebExchange exchange) {
        super((Mono<Void>) source);
        this.exchange = exchange;
        // Captured when the operator is built; may be null if no span was stored on the exchange
        // yet.
        this.currentSpan = (SofaTracerSpan) exchange.getAttribute(SPAN_REQUEST_ATTR);
    }

    /**
     * The span must be found or created before subscribing upstream, because the subscriber needs
     * it to close the trace.
     */
    @Override
    public void subscribe(final CoreSubscriber<? super Void> actual) {
        Context context = prepareContext(actual.currentContext());
        SofaTracerSpan span = (SofaTracerSpan) findOrCreateSpan(context);

        source.subscribe(new WebFilterTracingSubscriber(actual, context, span, exchange));
    }

    private Context prepareContext(Context context) {
        if (initialSpanRemoved.get()) {
            return context;
        }
        context = context.delete(Span.class);
        initialSpanRemoved.set(true);
        return context;
    }

    /**
     * Resolution order is Span in the Reactor context, then the span captured at construction,
     * then the exchange attribute, and finally a fresh span from serverReceive.
     */
    private Span findOrCreateSpan(Context context) {
        Span span;
        if (context.hasKey(Span.class)) {
            LOGGER.warn("enter context.hasKey() is true.");
            span = (Span) context.get(Span.class);
        } else {
            SofaTracerSpan storedSpan = currentSpan != null ? currentSpan
                    : (SofaTracerSpan) exchange.getAttribute(SPAN_REQUEST_ATTR);
            if(storedSpan != null) {
                span = storedSpan;
            } else {
                span = serverReceive(this.exchange.getRequest());
            }

            // 设置当前的 Span
            exchange.getAttributes().put(SPAN_REQUEST_ATTR, span);
        }
        return span;
    }

    /**
     * Continues the trace carried in the request's tracing headers when present, and names the
     * span by the raw "METHOD path".
     */
    private Span serverReceive(ServerHttpRequest request) {
        ServerTracer serverTracer = TracerFactory.getServerTracer();

        Map<String, String> tracingHeaders = WebFluxTracingAdapter.getTracingHeaders(this.exchange.getRequest());
        SpanContext spanContext = serverTracer.extractFromHeaders(tracingHeaders);

        Span span = serverTracer.serverReceived(spanContext, this);

        String rpcApi = WebFluxTracingAdapter.getRpcApi(request);

        serverTracer.setRpcApi(span, RpcTypes.HTTP_SERVER, rpcApi);

        // The pointcut name and client details are recorded only for sampled spans; unsampled
        // spans carry just the API name.
        if (serverTracer.isSampled(span)) {

            serverTracer.setPointcut(span, this.getClass().getName());

            // 设置附件
            serverTracer.setClientApp(span, tracingHeaders);
            String appName = WebFluxTracingAdapter.getClientApp(request);
            String clientIp = WebFluxTracingAdapter.getRemoteIpAddress(request);

            serverTracer.setClientApp(span, appName, clientIp);
        }

        return span;
    }

    /**
     * Compares against this class's name, the same value that serverReceive records through
     * setPointcut and that WebFilterTracingSubscriber also accepts.
     */
    @Override
    public boolean canClose(Span span, String creator) {
        return StringUtils.equals(creator, this.getClass().getName());
    }

}
