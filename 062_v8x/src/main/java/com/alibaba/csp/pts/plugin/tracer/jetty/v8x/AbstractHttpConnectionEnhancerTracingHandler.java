package com.alibaba.csp.pts.plugin.tracer.jetty.v8x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.web.WebExtensionList;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;

import org.eclipse.jetty.server.AbstractHttpConnection;
import org.eclipse.jetty.server.Request;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class AbstractHttpConnectionEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractHttpConnectionEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // The target is the intercepted connection itself; the pointcut only matches
        // AbstractHttpConnection and its subclasses, so this cast holds.
        AbstractHttpConnection connection = (AbstractHttpConnection) event.getTarget();
        Request request = connection.getRequest();
        String requestUri = request.getRequestURI();
        // Requests whose URI ends in an excluded extension get no span, for example "/a/logo.png"
        // when ".png" is listed. Only the listed form and its all-upper-case form match, so a
        // mixed case such as ".Png" is still traced.
        for (String ext : WebExtensionList.excludes()) {
            if (requestUri.endsWith(ext) || requestUri.endsWith(ext.toUpperCase())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // get servlet request
        AbstractHttpConnection connection = (AbstractHttpConnection) event.getTarget();
        Request request = connection.getRequest();

        // create server tracer & serverReceived event
        ServerTracer serverTracer = TracerFactory.getServerTracer();
        // Incoming tracing headers are read first so the new span joins the caller's trace when a
        // context is present.
        Map<String, String> tracingHeaders = JettyServerTracingAdapter.getTracingHeaders(request);
        SpanContext spanContext = serverTracer.extractFromHeaders(tracingHeaders);
        Span span = serverTracer.serverReceived(spanContext, this);

        // set common informations (tags)
        String rpcApi = JettyServerTracingAdapter.getRpcApi(request);
        // The API tag is set whether or not the span is sampled; the costlier tags below are only
        // collected for sampled spans.
        serverTracer.setRpcApi(span, RpcTypes.HTTP_SERVER, rpcApi);

        // try get more informations (tags)
        if (serverTracer.isSampled(span)) {
            // set pointcut info
            serverTracer.setPointcut(span, event.getPointcut());

            // read & set client app infos
            serverTracer.setClientApp(span, tracingHeaders);
            // Client app is set twice: first from tracing headers, then from request-derived
            // values, so the second call may override the first.
            String clientApp = JettyServerTracingAdapter.getClientApp(request);
            String clientIp = JettyServerTracingAdapter.getClientIp(request);
            serverTracer.setClientApp(span, clientApp, clientIp);

            // read & set params
            serverTracer.setRpcParam(span, JettyServerTracingAdapter.getRpcParam(request));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        // Relies on the span opened in beforeAdvice still being current on this thread when
        // handleRequest returns.
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();

        // try read status code (eg: 200) to mark rpc success, otherwise set default code
        String statusCode = tracer.getTag(span, "rpc.result.code");
        // The Server.handle advice runs inside handleRequest and may already have stored the real
        // status tag; "200" is only a fallback when it did not.
        if (StringUtils.isEmpty(statusCode)) {
            statusCode = "200"; // set default 200 as status code when not exists
        }

        // serverSend event with status code as tag
        tracer.serverSend(span, statusCode, this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();

        // try read status code (eg: 500) to mark rpc fail, otherwise set default code
        String statusCode = tracer.getTag(span, "rpc.result.code");
        // Same fallback as the normal return path but with "500", since reaching here means
        // handleRequest threw.
        if (StringUtils.isEmpty(statusCode)) {
            statusCode = "500"; // set default 500 as status code when not exists
        }

        // serverSend event with status code as tag
        tracer.serverSend(span, statusCode, this);
    }

}
