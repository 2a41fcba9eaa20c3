/*
 * Traces a single-record onMessage call as one server span, named after the topic, whose parent
 * comes from the record's tracing headers. beforeAdvice opens the span. afterAdvice or throwAdvice
 * closes the current span with 200 or 500, and the failure case also records the exception. A
 * barrier keyed by thread and event id decides whether each call does its work.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.kafka.v10x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.tracer.spring.kafka.v10x.KafkaTracingAdapter;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class MessageListenerEnhancerSingleTracingHandler extends BaseTracingEnhancerHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(MessageListenerEnhancerSingleTracingHandler.class);

    private final EnhancerBarrier barrier = new EnhancerBarrier();

    @Override
    public boolean accept(InvokeEvent event) {
        if (event.getMethodArg(0) instanceof List) {
            return false;
        }
        if (event.getMethodArg(0) == null) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        final Thread thread = Thread.currentThread();
        if (!barrier.tryEnter(thread, event.getId())) {
            return;
        }
        // The cast relies on the pointcut selecting only onMessage methods taking a ConsumerRecord
        // or a List, with List already rejected by accept.
        ConsumerRecord consumerRecord = (ConsumerRecord) event.getMethodArg(0);
        ServerTracer tracer = TracerFactory.getServerTracer();
        Map<String, String> headers = KafkaTracingAdapter.getTracingHeaders(consumerRecord);
        SpanContext spanContext = tracer.extractFromHeaders(headers);

        Span span = tracer.serverReceived(spanContext, this);
        String rpcApi = KafkaTracingAdapter.getRpcApi(consumerRecord);
        tracer.setRpcApi(span, RpcTypes.KAFKA_CONSUMER, rpcApi);
        // Client app and pointcut tags go only on sampled spans; unsampled spans still get the api
        // name.
        if (tracer.isSampled(span)) {
            tracer.setClientApp(span, headers);
            tracer.setPointcut(span, event.getPointcut());
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        final Thread thread = Thread.currentThread();
        if (!barrier.tryExit(thread, event.getId())) {
            return;
        }

        ServerTracer tracer = TracerFactory.getServerTracer();
        // Closes whichever span is current, expected to be the one opened in beforeAdvice.
        Span span = tracer.currentSpan();
        tracer.serverSend(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        final Thread thread = Thread.currentThread();
        if (!barrier.tryExit(thread, event.getId())) {
            return;
        }

        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        tracer.setRpcException(span, throwable);
        tracer.serverSend(span, "500", this);
    }

}
