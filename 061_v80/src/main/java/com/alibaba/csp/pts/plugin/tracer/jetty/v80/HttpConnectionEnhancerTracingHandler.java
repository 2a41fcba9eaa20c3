/*
 * Wraps each non-static HTTP request handled by HttpConnection.handleRequest in a server span.
 * accept drops URIs that end in an excluded extension. beforeAdvice takes the upstream span
 * context from the request headers, starts a span and records the API. When the span is sampled,
 * it also records the pointcut, client app, client IP and parameters. afterAdvice and throwAdvice
 * finish the span with serverSend. Each reads the "rpc.result.code" tag, which
 * ServerEnhancerTracingHandler may have set, and falls back to "200" or "500". Neither keeps the
 * span from beforeAdvice; both look it up through currentSpan, so they rely on the span started
 * there still being current.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v80;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.web.WebExtensionList;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;

import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.Request;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * 针对 HttpConnection.handleRequest 方法进行增强
 */
public class HttpConnectionEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpConnectionEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // The event target is the connection being advised; this cast holds because
        // HttpConnectionPointcut only matches HttpConnection and its subclasses.
        HttpConnection connection = (HttpConnection) event.getTarget();
        Request request = connection.getRequest();
        String requestUri = request.getRequestURI();
        // Only the listed form and its all-uppercase form are checked. For example, if ".css" is
        // listed, "/a/x.css" and "/a/X.CSS" are skipped, but "/a/x.Css" is still traced.
        for (String ext: WebExtensionList.excludes()) {
            if (requestUri.endsWith(ext) || requestUri.endsWith(ext.toUpperCase())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        HttpConnection connection = (HttpConnection) event.getTarget();
        Request request = connection.getRequest();
        ServerTracer serverTracer = TracerFactory.getServerTracer();
        Map<String, String> tracingHeaders = JettyServerTracingAdapter.getTracingHeaders(request);
        // Extracting the context from the propagated headers lets the new span join the caller's
        // trace.
        SpanContext spanContext = serverTracer.extractFromHeaders(tracingHeaders);
        Span span = serverTracer.serverReceived(spanContext, this);

        String rpcApi = JettyServerTracingAdapter.getRpcApi(request);
        // The API is set before the sampling check, so unsampled spans carry it too.
        serverTracer.setRpcApi(span, RpcTypes.HTTP_SERVER, rpcApi);

        if (serverTracer.isSampled(span)) {
            serverTracer.setPointcut(span, event.getPointcut());
            // The client app is set twice: first from the propagated tracing headers, then from
            // values read off the request itself, together with the IP.
            serverTracer.setClientApp(span, tracingHeaders);

            String clientApp = JettyServerTracingAdapter.getClientApp(request);
            String clientIp = JettyServerTracingAdapter.getClientIp(request);
            serverTracer.setClientApp(span, clientApp, clientIp);
            serverTracer.setRpcParam(span, JettyServerTracingAdapter.getRpcParam(request));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        String statusCode = tracer.getTag(span, "rpc.result.code");
        // An empty or missing tag means nothing recorded a status during a normal return, so "200"
        // is assumed.
        if (StringUtils.isEmpty(statusCode)) {
            statusCode = "200";
        }
        tracer.serverSend(span, statusCode, this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        String statusCode = tracer.getTag(span, "rpc.result.code");
        // Without a recorded status, a thrown exception is reported as "500".
        if (StringUtils.isEmpty(statusCode)) {
            statusCode = "500";
        }
        tracer.serverSend(span, statusCode, this);
    }
}
