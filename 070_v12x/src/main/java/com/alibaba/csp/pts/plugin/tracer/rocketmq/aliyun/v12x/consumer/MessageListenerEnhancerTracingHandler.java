/*
 * Wraps each single-message consume call in a server span. beforeAdvice extracts the upstream
 * context from the message's tracing headers, opens the span with this handler as owner and names
 * it by topic and tag. afterAdvice and throwAdvice then close the tracer's current span: "500"
 * when the listener returns ReconsumeLater or throws, "200" otherwise. Unlike the batch handler,
 * it neither removes test messages nor pushes the span onto the trace context itself.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.aliyun.openservices.ons.api.Message;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class MessageListenerEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageListenerEnhancerTracingHandler.class);

    public MessageListenerEnhancerTracingHandler() {
        super();
    }

    @Override
    public boolean accept(InvokeEvent event) {
        // Every matched call is traced, with no check on the arguments.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        //Message，ConsumeContext
        Message message = (Message) event.getMethodArg(0);
        Map<String, String> tracingHeaders = ConsumerTracingAdapter.getTracingHeaders(message);
        ServerTracer tracer = TracerFactory.getServerTracer();
        //extract SpanContext
        SpanContext spanContext = tracer.extractFromHeaders(tracingHeaders);
        Span span = tracer.serverReceived(spanContext, this);
        String rpcApi = ConsumerTracingAdapter.getRpcApi(message, false);
        tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_CONSUMER, rpcApi);
        // The API is always set, but ids, pointcut and client app are recorded only for sampled
        // spans.
        if (tracer.isSampled(span)) {
            tracer.setTag(span, "message.ids", message.getMsgID());
            tracer.setPointcut(span, event.getPointcut());
            tracer.setClientApp(span, tracingHeaders);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        // Relies on the span opened in beforeAdvice still being the tracer's current span.
        Span span = tracer.currentSpan();
        String message = ConsumerTracingAdapter.getErrorMessage(returnValue);
        if (message != null) {
            tracer.setTag(span, "rpc.error.message", message);
            tracer.serverSend(span, "500", this);
        } else {
            tracer.serverSend(span, "200", this);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        tracer.serverSend(span, "500", this);
    }
}
