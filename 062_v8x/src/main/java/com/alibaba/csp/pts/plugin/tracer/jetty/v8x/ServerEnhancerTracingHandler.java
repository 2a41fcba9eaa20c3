/*
 * Adds details to the span already opened for the request by the handleRequest advice. The details
 * are known only after Server.handle has run: the route pattern, the error and the HTTP status. It
 * never creates a span, and it does nothing when no span is current. Each tag is filled only if
 * still empty, so values set earlier win. The rpc.result.code tag written here is what the outer
 * advice reads when it sends the span, in place of its 200 or 500 default.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v8x;

import com.alibaba.csp.pts.plugin.common.web.WebExtensionList;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import org.eclipse.jetty.server.AbstractHttpConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ServerEnhancerTracingHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerEnhancerTracingHandler.class);

    /**
     * Reads the connection from argument 0 of Server.handle, which the pointcut's parameter
     * matcher guarantees is an AbstractHttpConnection.
     */
    @Override
    public boolean accept(InvokeEvent event) {
        AbstractHttpConnection connection = (AbstractHttpConnection) event.getMethodArg(0);
        Request request = connection.getRequest();
        String requestUri = request.getRequestURI();
        for (String ext : WebExtensionList.excludes()) {
            // Each excluded extension is checked as given and upper-cased; with ".css" excluded,
            // "/a.css" and "/a.CSS" are skipped but "/a.Css" is not.
            if (requestUri.endsWith(ext) || requestUri.endsWith(ext.toUpperCase())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Left empty; all work happens once the call has returned or thrown, when status and route can
     * be read.
     */
    @Override
    public void beforeAdvice(InvokeEvent event) {

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        // Without a current span there is nothing to add to, so the method returns before touching
        // the connection.
        if (span == null) {
            return;
        }

        // get current connection & request & response
        AbstractHttpConnection connection = (AbstractHttpConnection) event.getMethodArg(0);
        Request request = connection.getRequest();
        Response response = connection.getResponse();

        // try to fix rpc_api pattern (eg: /{name})
        String rpcPattern = tracer.getTag(span, "rpc.api.pattern");
        // Looks up the pattern from the request only when no earlier step recorded one.
        if (StringUtils.isEmpty(rpcPattern)) {
            rpcPattern = JettyServerTracingAdapter.getRpcPattern(request);
            tracer.setTag(span, "rpc.api.pattern", rpcPattern);

        }

        // try to fix rpc_error_message from the request's exception
        String error = tracer.getTag(span, "rpc.error.message");
        if (StringUtils.isEmpty(error)) {
            Throwable exception = JettyServerTracingAdapter.getRpcException(request);
            // An exception stored on the request is recorded only when no error message exists
            // yet; a null result leaves the span unchanged.
            if (exception != null) {
                tracer.setRpcException(span, exception);
            }
        }

        // try to fix result code
        int statusCode = response.getStatus();
        // A status of zero or below leaves the tag unset, so the outer advice falls back to "200";
        // a 404 becomes the tag "404".
        if (statusCode > 0) {
            tracer.setTag(span, "rpc.result.code", String.valueOf(statusCode));
        }
    }

    /**
     * Same additions as afterAdvice, except that the thrown exception becomes the error when none
     * is recorded and the status falls back to 500.
     */
    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        if (span == null) {
            return;
        }

        // get current connection & request & response
        AbstractHttpConnection connection = (AbstractHttpConnection) event.getMethodArg(0);
        Request request = connection.getRequest();
        Response response = connection.getResponse();

        // try to fix rpc_api pattern (eg: /{name})
        String rpcPattern = tracer.getTag(span, "rpc.api.pattern");
        if (StringUtils.isEmpty(rpcPattern)) {
            rpcPattern = JettyServerTracingAdapter.getRpcPattern(request);
            tracer.setTag(span, "rpc.api.pattern", rpcPattern);
        }

        // try to fix rpc_error_message from the thrown exception
        String error = tracer.getTag(span, "rpc.error.message");
        if (StringUtils.isEmpty(error)) {
            tracer.setRpcException(span, throwable);
        }

        // try to fix result code
        // The connection catches this exception and, unless the response is committed, sends a
        // 500 error and returns normally; its advice would otherwise default to "200".
        int statusCode = response.isCommitted() ? response.getStatus() : 500;
        // The 500 substitute always passes this check; only a committed response's own status can
        // be skipped by it.
        if (statusCode > 0) {
            tracer.setTag(span, "rpc.result.code", String.valueOf(statusCode));
        }
    }

}
