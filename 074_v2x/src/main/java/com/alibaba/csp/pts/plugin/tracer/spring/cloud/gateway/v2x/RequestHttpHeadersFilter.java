/*
 * Request-side header filter that opens a client span for the proxied call and labels it with the
 * API from GatewayTracingAdapter. It injects the span's context into a copy of the outgoing
 * headers. It then stores the span on the exchange, where ResponseHttpHeadersFilter picks it up to
 * finish the call.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.cloud.gateway.v2x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;

import java.util.Arrays;
import java.util.Map;

import org.springframework.cloud.gateway.filter.headers.HttpHeadersFilter;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class RequestHttpHeadersFilter implements HttpHeadersFilter, TracingHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestHttpHeadersFilter.class);
    /**
     * This key must match the one ResponseHttpHeadersFilter reads.
     */
    private static final String SPAN_REQUEST_ATTR = "_pts_current_span";

    @Override
    public HttpHeaders filter(HttpHeaders input, ServerWebExchange exchange) {
        ClientTracer tracer = TracerFactory.getClientTracer();
        Span span = tracer.clientSend(this);

        String rpcApi = GatewayTracingAdapter.getRpcApi(exchange);
        tracer.setRpcApi(span, RpcTypes.HTTP_CLIENT, rpcApi);
        // The pointcut name is recorded only on sampled spans.
        if (tracer.isSampled(span)) {
            tracer.setPointcut(span, this.getClass().getName());
        }

        // The input headers are copied rather than changed. Each tracing entry replaces any header
        // of the same name with a single value.
        HttpHeaders newHeaders = new HttpHeaders();
        newHeaders.putAll(input);
        Map<String, String> tracingHeaders = tracer.injectIntoHeaders(span.context());
        for (Map.Entry<String, String> entry : tracingHeaders.entrySet()) {
            newHeaders.put(entry.getKey(), Arrays.asList(entry.getValue()));
        }

        //将span存储到exchange中
        exchange.getAttributes().put(SPAN_REQUEST_ATTR, span);

        //清理当前线程的调用链上下文
        SofaTraceContextHolder.getSofaTraceContext().clear();

        // Because the thread's trace context is cleared, the span reaches the response side only
        // through the exchange attribute.
        return newHeaders;
    }

    @Override
    public boolean supports(Type type) {
        return Type.REQUEST.equals(type);
    }

    @Override
    public boolean canClose(Span span, String spanCreator) {
        // This filter never closes spans. Closing is left to the response filter, whose canClose
        // accepts spans created under this class's name.
        return false;
    }
}
