/*
 * Traces each intercepted consumer delivery as a server-side span. Before the call it rebuilds the
 * upstream span context from the message headers and opens a span named after the queue or
 * exchange. Afterwards it closes the current span with status 200 on return or 500 on an
 * exception. The after and throw advices find the span through currentSpan, so they depend on
 * beforeAdvice having opened it on the same tracer.
 */
package com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.rabbitmq.client.BasicProperties;
import com.rabbitmq.client.Envelope;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ConsumerDispatcherEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerDispatcherEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // Argument positions follow the handleDelivery signature in ConsumerDispatcherPointcut: 0
        // is the Consumer, 2 the Envelope and 3 the properties, while the String at 1 is not read.
        Object consumer = event.getMethodArg(0);
        Envelope envelope = (Envelope) event.getMethodArg(2);
        BasicProperties properties = (BasicProperties) event.getMethodArg(3);

        // The properties argument must be non-null here because getHeaders is called on it
        // directly. An absent or empty header map yields an empty tracing map.
        Map<String, String> tracingHeaders = ConsumerTracingAdapter.getTracingHeaders(properties.getHeaders());

        ServerTracer serverTracer = TracerFactory.getServerTracer();
        SpanContext spanContext = serverTracer.extractFromHeaders(tracingHeaders);
        Span span = serverTracer.serverReceived(spanContext, this);


        String rpcApi = ConsumerTracingAdapter.getRpcApi(consumer, envelope);
        serverTracer.setRpcApi(span, RpcTypes.RABBIT_CONSUMER, rpcApi);

        // The pointcut and client app are recorded only for sampled spans, while the RPC API above
        // is set either way.
        if (serverTracer.isSampled(span)) {
            serverTracer.setPointcut(span, event.getPointcut());
            serverTracer.setClientApp(span, tracingHeaders);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ServerTracer serverTracer = TracerFactory.getServerTracer();
        Span span = serverTracer.currentSpan();
        serverTracer.serverSend(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ServerTracer serverTracer = TracerFactory.getServerTracer();
        Span span = serverTracer.currentSpan();
        serverTracer.setRpcException(span, throwable);
        serverTracer.serverSend(span, "500", this);
    }
}
