/*
 * Traces outgoing Dubbo calls. beforeAdvice opens a client span, records the API and, for sampled
 * spans, the arguments, then copies the span context into the invocation attachments. afterAdvice
 * and throwAdvice close the current span with 200 or 500. The pointcut matches both cluster and
 * protocol invokers, so one call can arrive here twice. An EnhancerBarrier keyed on thread and
 * event id gates each entry and exit, and nothing happens when it refuses.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v27x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.tracer.dubbo.v27x.DubboTracingAdapter;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsFormat;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcInvocation;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class DubboConsumerEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DubboConsumerEnhancerTracingHandler.class);
    /**
     * Shared by all three advice methods: a span is closed only when tryExit matches an earlier
     * tryEnter for the same thread and event id.
     */
    private EnhancerBarrier barrier = new EnhancerBarrier();
    /**
     * A span-context key that is stripped from the thread's RpcContext before fresh headers are
     * attached.
     */
    private static final String HEADER_KEY = "X-PTS-SPAN-CONTEXT-JSON";

    @Override
    public boolean accept(InvokeEvent event) {
        // Every intercepted invoke is accepted, and the barrier inside each advice decides whether
        // any work happens.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {

        if(!barrier.tryEnter(Thread.currentThread(), event.getId())){
            return;
        }

        // The first argument of invoke is the invocation, and the cast requires it to be an
        // RpcInvocation.
        RpcInvocation invocation = (RpcInvocation)event.getMethodArg(0);

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(this);

        String rpcApi = DubboTracingAdapter.getRpcApi((Invoker) event.getTarget(), invocation);
        clientTracer.setRpcApi(span, RpcTypes.DUBBO_CONSUMER, rpcApi);

        // Formatting the arguments costs string work, so it is done only for sampled spans.
        if (clientTracer.isSampled(span)) {
            Object[] args = invocation.getArguments();
            String methodArgsToStr = DubboTracingAdapter.formatParameter(args);
            clientTracer.setRpcParam(span, methodArgsToStr);
            clientTracer.setPointcut(span, event.getPointcut());
        }

        // Serialises the span context as header pairs in the PTS JSON format; the loop below
        // attaches each one so the provider can extract it.
        Map<String, String> headers = clientTracer.injectIntoHeaders(span.context(), PtsFormat.Builtin.PTS_HEADER_JSON);

        // A leftover value under HEADER_KEY in the shared RpcContext is removed before the new
        // headers are set on this invocation.
        Map<String, String> attachments = RpcContext.getContext().getAttachments();
        if(attachments.get(HEADER_KEY) != null){
            attachments.remove(HEADER_KEY);
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            invocation.setAttachment(entry.getKey(), entry.getValue());
        }

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

        if(!barrier.tryExit(Thread.currentThread(), event.getId())){
            return;
        }

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // The span is not passed between advices; it is read back as the current span, so
        // clientSend must have made it current on this thread.
        Span span = clientTracer.currentSpan();
        clientTracer.clientReceived(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

        if(!barrier.tryExit(Thread.currentThread(), event.getId())){
            return;
        }

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }
}
