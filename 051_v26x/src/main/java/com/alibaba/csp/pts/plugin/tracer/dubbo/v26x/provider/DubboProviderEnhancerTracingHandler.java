/*
 * Traces the server side of a Dubbo call. beforeAdvice reads the caller's span context from the
 * invocation attachments, opens a server span under it, names it interface#method, and records the
 * arguments when the span is sampled. afterAdvice and throwAdvice close the current span with
 * "200" or "500". For injvm calls there is no remote hop, so the caller's current span becomes the
 * parent and is pushed back onto the trace context once the server span ends. Unlike the consumer
 * handler, no barrier guards entry.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.provider;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.DubboTracingAdapter;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsFormat;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class DubboProviderEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DubboProviderEnhancerTracingHandler.class);

    private static final String INVOKER_IN_JVM = "injvm";

    @Override
    public boolean accept(InvokeEvent event) {
        if(!RpcInvocation.class.isAssignableFrom(event.getMethodArgs()[0].getClass())) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        ServerTracer serverTracer = TracerFactory.getServerTracer();
        RpcInvocation invocation = (RpcInvocation) event.getMethodArgs()[0];
        Object[] args = invocation.getArguments();
        Map<String, String> attachments = invocation.getAttachments();
        // This reads the same header format that the consumer injects, taken from the attachments
        // that arrived with the invocation.
        Object spanContext = serverTracer.extractFromHeaders(attachments, PtsFormat.Builtin.PTS_HEADER_JSON);

        SofaTracerSpan parentSpan = null;
        // For an injvm call, the caller's span is whatever the tracer holds as current. When one
        // exists, its context replaces the one extracted from the attachments.
        if (this.isInJvm(invocation.getInvoker())) {
            parentSpan = (SofaTracerSpan) TracerFactory.getTracer().currentSpan();
            if (parentSpan != null) {
                spanContext = parentSpan.getSofaTracerSpanContext();
            }
        }

        SofaTracerSpan span = (SofaTracerSpan) serverTracer.serverReceived((SpanContext) spanContext, this);
        // parentSpan stays null for remote calls. It is stored on the span so that the after and
        // throw advice can restore it.
        span.setParentSofaTracerSpan(parentSpan);

        String rpcApi = DubboTracingAdapter.getRpcApi((Invoker) event.getTarget(), invocation);
        serverTracer.setRpcApi(span, RpcTypes.DUBBO_PROVIDER, rpcApi);
        if(serverTracer.isSampled(span)) {
            serverTracer.setRpcParam(span, DubboTracingAdapter.getParameter(args));
            serverTracer.setPointcut(span, event.getPointcut());
        }

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ServerTracer serverTracer = TracerFactory.getServerTracer();
        // This depends on the span opened by serverReceived still being current.
        SofaTracerSpan span = (SofaTracerSpan) serverTracer.currentSpan();
        serverTracer.serverSend(span, "200", this);

        // restore the caller's span for in-JVM calls
        RpcInvocation invocation = (RpcInvocation) event.getMethodArgs()[0];
        if (this.isInJvm(invocation.getInvoker())) {
            // This pushes the parent recorded in beforeAdvice back as the active span, so the
            // in-JVM caller carries on with its own span.
            SofaTraceContextHolder.getSofaTraceContext().push(span
                    .getParentSofaTracerSpan());
        }

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ServerTracer serverTracer = TracerFactory.getServerTracer();
        SofaTracerSpan span = (SofaTracerSpan) serverTracer.currentSpan();
        serverTracer.setRpcException(span, throwable);
        serverTracer.serverSend(span, "500", this);

        RpcInvocation invocation = (RpcInvocation) event.getMethodArgs()[0];
        // This is the same restore as in afterAdvice, so the failure path also returns control to
        // the caller's span.
        if (this.isInJvm(invocation.getInvoker())) {
            SofaTraceContextHolder.getSofaTraceContext().push(span
                    .getParentSofaTracerSpan());
        }

    }

    /**
     * The constant is the receiver of equals, so a null protocol gives false rather than an
     * exception.
     */
    private boolean isInJvm(Invoker invoker) {
        URL url = invoker.getUrl();
        return INVOKER_IN_JVM.equals(url.getProtocol());
    }

}
