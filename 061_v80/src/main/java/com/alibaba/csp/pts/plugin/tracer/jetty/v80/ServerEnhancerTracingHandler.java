/*
 * Adds tags to the current server span while Server.handle(HttpConnection) runs; it never opens or
 * closes a span. After a normal return or a throw, it fills in the route pattern, error and status
 * code on the current span. Each tag is written only if it is not already set, except the status
 * code. HttpConnectionEnhancerTracingHandler later reads the status code to finish the span. Both
 * advice methods return early when no span is current.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v80;

import com.alibaba.csp.pts.plugin.common.web.WebExtensionList;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ServerEnhancerTracingHandler implements EnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // The advised target is the Server, so the connection comes from argument 0;
        // ServerPointcut's parameter condition is what makes this cast hold.
        HttpConnection connection = (HttpConnection) event.getMethodArg(0);
        Request request = connection.getRequest();
        String requestUri = request.getRequestURI();
        for (String ext: WebExtensionList.excludes()) {
            if (requestUri.endsWith(ext) || requestUri.endsWith(ext.toUpperCase())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nothing is needed here, because the span is opened by the connection handler's beforeAdvice.
     */
    @Override
    public void beforeAdvice(InvokeEvent event) {

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        // Without a current span there is nothing to tag.
        if (span == null) {
            return;
        }
        HttpConnection connection = (HttpConnection) event.getMethodArg(0);
        Request request = connection.getRequest();
        Response response = connection.getResponse();
        String rpcPattern = tracer.getTag(span, "rpc.api.pattern");
        // A pattern already on the span is kept; one is derived from the request only when the tag
        // is empty or missing.
        if (StringUtils.isEmpty(rpcPattern)) {
            rpcPattern = JettyServerTracingAdapter.getRpcPattern(request);
            tracer.setTag(span, "rpc.api.pattern", rpcPattern);
        }
        String error = tracer.getTag(span, "rpc.error.message");
        // An error message already recorded wins; otherwise an exception stored on the request, if
        // any, is recorded.
        if (StringUtils.isEmpty(error)) {
            Throwable exception = JettyServerTracingAdapter.getRpcException(request);
            if (exception != null) {
                tracer.setRpcException(span, exception);
            }
        }
        int statusCode = response.getStatus();
        // A non-positive status is left untagged, so the closing advice falls back to its default.
        // A status of 404 becomes the tag "404", which serverSend then reports.
        if (statusCode > 0) {
            tracer.setTag(span, "rpc.result.code", String.valueOf(statusCode));
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        if (span == null) {
            return;
        }
        HttpConnection connection = (HttpConnection) event.getMethodArg(0);
        Request request = connection.getRequest();
        Response response = connection.getResponse();
        String rpcPattern = tracer.getTag(span, "rpc.api.pattern");
        if (StringUtils.isEmpty(rpcPattern)) {
            rpcPattern = JettyServerTracingAdapter.getRpcPattern(request);
            tracer.setTag(span, "rpc.api.pattern", rpcPattern);
        }
        String error = tracer.getTag(span, "rpc.error.message");
        // The thrown exception is recorded only when no error message is on the span yet.
        if (StringUtils.isEmpty(error)) {
            tracer.setRpcException(span, throwable);
        }
        // The connection catches this exception and, unless the response is committed, sends a
        // 500 error and returns normally; its advice would otherwise default to "200".
        int statusCode = response.isCommitted() ? response.getStatus() : 500;
        // For example, an uncommitted response still showing 200 is tagged "500", while a
        // committed 404 keeps "404".
        if (statusCode > 0) {
            tracer.setTag(span, "rpc.result.code", String.valueOf(statusCode));
        }
    }
}
