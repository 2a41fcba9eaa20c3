/*
 * Traces the client side of a Dubbo call. beforeAdvice opens a client span, names it
 * interface#method, records the arguments when the span is sampled, and copies the span context
 * into the invocation's attachments so the provider can continue the trace. afterAdvice and
 * throwAdvice close the current span with "200" or "500". Each advice first asks the barrier, so
 * only calls that tryEnter admits open a span, and only those that tryExit admits close one.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.DubboTracingAdapter;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsFormat;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class DubboConsumerEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DubboConsumerEnhancerTracingHandler.class);

    // prevent re-enter
    private EnhancerBarrier barrier = new EnhancerBarrier();

    /**
     * Any value under this key in the thread's RpcContext attachments is removed before the fresh
     * context is set on the invocation.
     */
    private static final String HEADER_KEY = "X-PTS-SPAN-CONTEXT-JSON";

    @Override
    public boolean accept(InvokeEvent event) {
        // Only calls whose first argument is an RpcInvocation, or a subclass of it, are traced.
        if(!RpcInvocation.class.isAssignableFrom(event.getMethodArgs()[0].getClass())) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // When entry is refused, no span is opened here.
        if(!barrier.tryEnter(Thread.currentThread(), event.getId())) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(this);
        RpcInvocation invocation = (RpcInvocation) event.getMethodArgs()[0];
        Object[] args = invocation.getArguments();
        String rpcApi = DubboTracingAdapter.getRpcApi((Invoker) event.getTarget(), invocation);
        clientTracer.setRpcApi(span, RpcTypes.DUBBO_CONSUMER, rpcApi);
        // Arguments and the pointcut are recorded only for sampled spans, so unsampled calls do
        // not pay for rendering the arguments.
        if(clientTracer.isSampled(span)) {
            clientTracer.setRpcParam(span, DubboTracingAdapter.getParameter(args));
            clientTracer.setPointcut(span, event.getPointcut());
        }
        Map<String, String> headers = clientTracer
                .injectIntoHeaders(span.context(), PtsFormat.Builtin.PTS_HEADER_JSON);
        // Clearing the key from the thread's RpcContext stops an earlier value from going out with
        // this call, because Dubbo merges context attachments into the invocation. The new headers
        // are set on the invocation directly below.
        Map<String, String> attachments = RpcContext.getContext().getAttachments();
        if (attachments.get(HEADER_KEY) != null) {
            attachments.remove(HEADER_KEY);
        }
        for(Map.Entry<String, String> entry : headers.entrySet()) {
            invocation.setAttachment(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        if(!barrier.tryExit(Thread.currentThread(), event.getId())) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // This relies on the span from clientSend still being the tracer's current span.
        Span span = clientTracer.currentSpan();
        clientTracer.clientReceived(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        if(!barrier.tryExit(Thread.currentThread(), event.getId())) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // The throwable is recorded on the span before it is closed with "500".
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }

}
