/*
 * Wraps each accepted request through Tomcat's host valve in a server span. Before the call it
 * continues the caller's trace from the request headers, opens the span, names the API and, when
 * the span is sampled, writes the trace ID into the response headers. After a normal return or a
 * throw, it fetches the current span again, adds the parameters, RESTful pattern and status, and
 * passes the span to serverSend. The throwable handler may set the pattern tag in between, and
 * these end hooks reuse it.
 */
package com.alibaba.csp.pts.plugin.tracer.tomcat.v7x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.web.WebExtensionList;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class StandardHostValveEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(
        StandardHostValveEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        Request request = (Request)event.getMethodArg(0);

        // 过滤不用记录链接追踪数据的URL
        String requestUri = request.getRequestURI();
        for (String extension : WebExtensionList.excludes()) {
            // The null check sits inside the loop, so a null URI is rejected only when the exclude
            // list has entries; with an empty list it is accepted.
            if (null == requestUri) {
                return false;
            } else if (requestUri.endsWith(extension) || requestUri.endsWith(
                extension.toUpperCase())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        Request request = (Request)event.getMethodArg(0);

        ServerTracer serverTracer = TracerFactory.getServerTracer();

        Map<String, String> headers = StandardHostValveAdapter.getTracingHeaders(request);
        // Rebuilds the caller's span context from the tracing headers so this span can join the
        // upstream trace.
        SpanContext spanContext = serverTracer.extractFromHeaders(headers);
        Span span = serverTracer.serverReceived(spanContext, this);

        String rpcApi = StandardHostValveAdapter.getRpcApi(request);
        // The API name is set on every span, sampled or not; the client details below are gathered
        // only for sampled spans.
        serverTracer.setRpcApi(span, RpcTypes.HTTP_SERVER, rpcApi);

        if (serverTracer.isSampled(span)) {
            serverTracer.setPointcut(span, event.getPointcut());
            // Client app is set twice: first from the tracing headers, then from the app name and
            // IP the adapter reads from the request.
            serverTracer.setClientApp(span, headers);
            String clientApp = StandardHostValveAdapter.getClientApp(request);
            String clientIp = StandardHostValveAdapter.getClientIp(request);
            serverTracer.setClientApp(span, clientApp, clientIp);
        }

        // 将Trace ID写入响应头
        injectTraceIdIntoHeaders(span, event);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object result) {
        Request request = (Request)event.getMethodArg(0);
        Response response = (Response)event.getMethodArg(1);

        ServerTracer serverTracer = TracerFactory.getServerTracer();
        // The span is looked up as the current one rather than passed in, so this relies on
        // beforeAdvice having made it current.
        Span span = serverTracer.currentSpan();

        serverTracer.setRpcParam(span, StandardHostValveAdapter.getRpcParam(request));

        // The status is read as an int and sent as text, so a 404 reaches serverSend as "404".
        int rpcResult = response.getStatus();

        /*
         * 根据标准302会返回跳转的URL，所以这里顺便支持一下；其他code暂时不考虑
         */
        handle302CodeOfSpan(response, span);

        // 获取此前记录的RPC API匹配RESTful模式后的路径
        String pattern = serverTracer.getTag(span,"rpc.api.pattern");
        if (null == pattern) {
            pattern = StandardHostValveAdapter.getRpcPattern(request);
            if (null != pattern) {
                serverTracer.setTag(span,"rpc.api.pattern",pattern);
            }
        }

        serverTracer.serverSend(span, String.valueOf(rpcResult), this);
    }

    /**
     * Only status 302 is tagged; 301, 303 or 307 redirects get no rpc.redirect tag, and a 302
     * without a Location header is tagged with null.
     */
    private void handle302CodeOfSpan(Response response, Span span) {
        int rpcResult = response.getStatus();

        if(302 == rpcResult) {
            String location = response.getHeader("Location");
            span.setTag("rpc.redirect",location);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        Request request = (Request)event.getMethodArg(0);
        Response response = (Response)event.getMethodArg(1);

        ServerTracer serverTracer = TracerFactory.getServerTracer();
        Span span = serverTracer.currentSpan();

        // Same steps as afterAdvice, except there is no redirect tag and the exception is recorded
        // before the span is sent, with the status as it stood at the time of the throw.
        serverTracer.setRpcParam(span, StandardHostValveAdapter.getRpcParam(request));

        int rpcResult = response.getStatus();

        // 获取此前记录的RPC API匹配RESTful模式后的路径
        String pattern = serverTracer.getTag(span,"rpc.api.pattern");
        if (null == pattern) {
            pattern = StandardHostValveAdapter.getRpcPattern(request);
            if (null != pattern) {
                serverTracer.setTag(span,"rpc.api.pattern",pattern);
            }
        }

        serverTracer.setRpcException(span, throwable);
        serverTracer.serverSend(span, String.valueOf(rpcResult), this);
    }

    private void injectTraceIdIntoHeaders(Span span, InvokeEvent event) {
        Response response = (Response)event.getMethodArg(1);

        if (null == response || null == span) {
            return;
        }

        // The cast assumes the tracer builds SofaTracerSpan instances; any other span type would
        // throw ClassCastException here.
        SofaTracerSpan sofaTracerSpan = (SofaTracerSpan)span;
        if (!sofaTracerSpan.getSofaTracerSpanContext().isSampled()) {
            return;
        }

        String traceId = sofaTracerSpan.getSofaTracerSpanContext().getTraceId();

        response.setHeader("EagleEye-TraceID",traceId);
        response.setHeader("AGENT-TYPE","pts");
    }

}
