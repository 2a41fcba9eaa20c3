/*
 * Subscriber that sits between the traced WebFlux chain and its real downstream subscriber. When
 * the chain terminates, it finishes the server span before forwarding the signal. It records the
 * query parameters, the matched route pattern, any error and the response status code on the span.
 * Only spans created by WebFluxTracingMonoOperator may be closed through it.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.webflux.v5x;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import org.reactivestreams.Subscription;
import org.springframework.web.server.ServerWebExchange;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

import reactor.core.CoreSubscriber;
import reactor.util.context.Context;

class WebFilterTracingSubscriber implements CoreSubscriber<Void>, TracingHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebFilterTracingSubscriber.class);

    private final static String SPAN_START = WebFluxTracingMonoOperator.class.getName();

    final CoreSubscriber<? super Void> actual;
    /**
     * The context is the one prepared by the operator, with any inherited Span key removed;
     * currentContext exposes it upstream.
     */
    final Context context;
    final SofaTracerSpan currentSpan;
    final ServerWebExchange exchange;

    WebFilterTracingSubscriber(CoreSubscriber<? super Void> actual, Context context,
                               SofaTracerSpan currentSpan, ServerWebExchange exchange) {
        this.actual = actual;
        this.context = context;
        this.currentSpan = currentSpan;
        this.exchange = exchange;
    }

    @Override
    public void onSubscribe(Subscription s) {
        actual.onSubscribe(s);
    }

    @Override
    public void onNext(Void aVoid) {
        // never invoke
    }

    /**
     * The span is finished first and the error is forwarded afterwards, so the trace is complete
     * before downstream reacts; onComplete keeps the same order.
     */
    @Override
    public void onError(Throwable t) {
        serverSend(t);
        actual.onError(t);
    }

    @Override
    public void onComplete() {
        serverSend(null);
        actual.onComplete();
    }

    @Override
    public Context currentContext() {
        return context;
    }

    private void serverSend(Throwable ex) {
        // Pushing the span onto the thread's trace context is what makes tracer.currentSpan()
        // below return it, since completion may arrive on a different thread than the one that
        // started the span.
        SofaTraceContextHolder.getSofaTraceContext().push(currentSpan);

        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();

        // 设置入参
        tracer.setRpcParam(span, WebFluxTracingAdapter.getRpcParameters(exchange.getRequest()));

        // set spring pattern
        String pattern = WebFluxTracingAdapter.getRpcPattern(exchange);
        if (pattern != null) {
            tracer.setTag(span, "rpc.api.pattern", pattern);
        }

        // 设置异常
        if (ex != null) {
            tracer.setRpcException(span, ex);
        }

        // 服务端发送回应
        String code = WebFluxTracingAdapter.getStatusCode(exchange.getResponse());
        tracer.serverSend(span, code, this);
    }

    /**
     * Accepts only the creator name equal to WebFluxTracingMonoOperator's class name, the same
     * value the operator compares against in its own canClose.
     */
    @Override
    public boolean canClose(Span span, String creator) {
        return StringUtils.equals(creator, SPAN_START);
    }

}
