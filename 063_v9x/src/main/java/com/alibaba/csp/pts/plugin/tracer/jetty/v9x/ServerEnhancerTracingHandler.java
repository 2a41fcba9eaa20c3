/*
 * Enriches the current server span while Jetty's Server.handle processes the HttpChannel passed as
 * its first argument. It opens no span of its own. afterAdvice and throwAdvice find the span that
 * HttpChannelEnhancerTracingHandler opened and fill in the API pattern and error when those are
 * still empty. They also record the response status in rpc.result.code, which that handler reads
 * when it closes the span.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v9x;

import com.alibaba.csp.pts.plugin.common.web.WebExtensionList;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ServerEnhancerTracingHandler implements EnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // The target here is the Server, so the channel comes from argument 0, which
        // ServerPointcut requires to be an HttpChannel. The extension filter matches the one in
        // HttpChannelEnhancerTracingHandler.
        HttpChannel channel = (HttpChannel) event.getMethodArg(0);
        Request request = channel.getRequest();
        String requestUri = request.getRequestURI();
        for (String ext : WebExtensionList.excludes()) {
            if (requestUri.endsWith(ext) || requestUri.endsWith(ext.toUpperCase())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nothing is tagged before handling, because every tag here depends on the response or the
     * exception.
     */
    @Override
    public void beforeAdvice(InvokeEvent event) {

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        // With no current span there is nothing to tag, so both advices return early.
        if (span == null) {
            return;
        }

        HttpChannel channel = (HttpChannel) event.getMethodArg(0);
        Request request = channel.getRequest();
        Response response = channel.getResponse();

        String rpcPattern = tracer.getTag(span, "rpc.api.pattern");
        // The pattern is computed from the request only when nothing tagged it earlier, so an
        // existing rpc.api.pattern is kept.
        if (StringUtils.isEmpty(rpcPattern)) {
            rpcPattern = JettyServerTracingAdapter.getRpcPattern(request);
            tracer.setTag(span, "rpc.api.pattern", rpcPattern);
        }

        String error = tracer.getTag(span, "rpc.error.message");
        // The exception is taken from the request only if no error message is tagged yet. A null
        // exception leaves the span unchanged.
        if (StringUtils.isEmpty(error)) {
            Throwable exception = JettyServerTracingAdapter.getRpcException(request);
            if (exception != null) {
                tracer.setRpcException(span, exception);
            }
        }

        int statusCode = response.getStatus();
        // A status of zero or less is not tagged, which leaves the closing handler to default to
        // 200.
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

        HttpChannel channel = (HttpChannel) event.getMethodArg(0);
        Request request = channel.getRequest();
        Response response = channel.getResponse();

        String rpcPattern = tracer.getTag(span, "rpc.api.pattern");
        if (StringUtils.isEmpty(rpcPattern)) {
            rpcPattern = JettyServerTracingAdapter.getRpcPattern(request);
            tracer.setTag(span, "rpc.api.pattern", rpcPattern);
        }

        String error = tracer.getTag(span, "rpc.error.message");
        if (StringUtils.isEmpty(error)) {
            tracer.setRpcException(span, throwable);
        }

        // HttpChannel.handle catches this exception and, unless the response is committed, sends
        // a 500 error and returns normally; its advice would otherwise default to "200".
        int statusCode = response.isCommitted() ? response.getStatus() : 500;
        // For example, a committed 404 is tagged "404", and an uncommitted response is tagged
        // "500" whatever status it holds.
        if (statusCode > 0) {
            tracer.setTag(span, "rpc.result.code", String.valueOf(statusCode));
        }
    }

}
