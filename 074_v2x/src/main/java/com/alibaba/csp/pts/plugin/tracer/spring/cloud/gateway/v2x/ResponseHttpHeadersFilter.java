/*
 * Response-side header filter that finishes the span the request filter stored on the exchange. It
 * pushes the span onto the thread's trace context and records the query parameters, the route
 * pattern and the status code. It then ends the span through clientReceived. Finally it puts the
 * parent span back under the same attribute, and it leaves the headers unchanged.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.cloud.gateway.v2x;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import org.springframework.cloud.gateway.filter.headers.HttpHeadersFilter;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ResponseHttpHeadersFilter implements HttpHeadersFilter, TracingHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestHttpHeadersFilter.class);
    /**
     * canClose compares against RequestHttpHeadersFilter's class name, so this filter closes only
     * spans that filter created.
     */
    private static final String SPAN_CREATOR = RequestHttpHeadersFilter.class.getName();
    private static final String SPAN_REQUEST_ATTR = "_pts_current_span";

    @Override
    public HttpHeaders filter(HttpHeaders input, ServerWebExchange exchange) {
        // The attribute is expected to hold the SofaTracerSpan stored by RequestHttpHeadersFilter,
        // so the request filter must have run first on this exchange.
        SofaTracerSpan span = (SofaTracerSpan) exchange.getAttributes().get(SPAN_REQUEST_ATTR);

        //设置当前span到当前线程的调用链上下文
        SofaTraceContextHolder.getSofaTraceContext().push(span);

        ClientTracer tracer = TracerFactory.getClientTracer();

        tracer.setRpcParam(span, GatewayTracingAdapter.getRpcParameters(exchange.getRequest()));
        String rpcPattern = GatewayTracingAdapter.getRpcPattern(exchange);
        if (rpcPattern != null) {
            // The route pattern tag is added only when a route with a URI was matched.
            tracer.setTag(span, "rpc.api.pattern", rpcPattern);
        }

        String statusCode = GatewayTracingAdapter.getStatusCode(exchange.getResponse());
        // When no status is set yet, the span is finished with "999".
        tracer.clientReceived(span, statusCode, this);

        //将父span存回exchange
        exchange.getAttributes().put(SPAN_REQUEST_ATTR, span.getParentSofaTracerSpan());

        // The headers pass through untouched; this filter only acts on the span and the exchange
        // attribute.
        return input;
    }

    @Override
    public boolean supports(Type type) {
        return Type.RESPONSE.equals(type);
    }

    @Override
    public boolean canClose(Span span, String spanCreator) {
        return StringUtils.equals(spanCreator, SPAN_CREATOR);
    }
}
