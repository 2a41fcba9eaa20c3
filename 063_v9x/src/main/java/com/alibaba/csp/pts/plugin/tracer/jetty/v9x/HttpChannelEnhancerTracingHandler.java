/*
 * Traces each Jetty HttpChannel.handle call as a server span. accept filters out requests for
 * excluded file extensions, beforeAdvice extracts the caller's tracing headers and opens the span,
 * and afterAdvice or throwAdvice closes the current span with a status code. That status comes
 * from the rpc.result.code tag, which ServerEnhancerTracingHandler sets while Server.handle runs
 * inside this call. This class falls back to 200 or 500 only when that tag is empty.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v9x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.web.WebExtensionList;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Request;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class HttpChannelEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpChannelEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        HttpChannel channel = (HttpChannel) event.getTarget();
        Request request = channel.getRequest();
        String requestUri = request.getRequestURI();
        // Each extension is compared against the URI suffix as listed and in upper case only. If
        // the list held ".css", "/a.css" and "/a.CSS" would be skipped, but "/a.Css" would still
        // be traced.
        for (String ext : WebExtensionList.excludes()) {
            if (requestUri.endsWith(ext) || requestUri.endsWith(ext.toUpperCase())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        HttpChannel channel = (HttpChannel) event.getTarget();
        Request request = channel.getRequest();

        ServerTracer serverTracer = TracerFactory.getServerTracer();
        Map<String, String> tracingHeaders = JettyServerTracingAdapter.getTracingHeaders(request);
        SpanContext spanContext = serverTracer.extractFromHeaders(tracingHeaders);
        // The span is opened and named before the sampling check, so an unsampled request still
        // gets a span, and afterAdvice or throwAdvice closes it.
        Span span = serverTracer.serverReceived(spanContext, this);
        String rpcApi = JettyServerTracingAdapter.getRpcApi(request);
        serverTracer.setRpcApi(span, RpcTypes.HTTP_SERVER, rpcApi);
        // The pointcut, client app, client IP and request parameters are recorded only on sampled
        // spans.
        if (!serverTracer.isSampled(span)) {
            return;
        }
        serverTracer.setPointcut(span, event.getPointcut());
        serverTracer.setClientApp(span, tracingHeaders);

        String clientApp = JettyServerTracingAdapter.getClientApp(request);
        String clientIp = JettyServerTracingAdapter.getClientIp(request);
        serverTracer.setClientApp(span, clientApp, clientIp);

        serverTracer.setRpcParam(span, JettyServerTracingAdapter.getRpcParam(request));
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        // ServerEnhancerTracingHandler normally fills this from the response status. It stays
        // empty when that status was zero or less.
        String statusCode = tracer.getTag(span, "rpc.result.code");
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
        if (StringUtils.isEmpty(statusCode)) {
            statusCode = "500";
        }
        tracer.setRpcException(span, throwable);
        tracer.serverSend(span, statusCode, this);
    }

}
