/*
 * Wraps each matched send call in a client span. Before the call, a span is opened, tagged with
 * the record's topic and written into the record's headers, so consumers can continue the trace.
 * After the call, the current span is closed with status 200, or with the exception and status 500
 * when the call throws. beforeAdvice proceeds only when barrier.tryEnter succeeds, and both exit
 * paths only when tryExit succeeds, for the same thread and event id.
 */
package com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x.producer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x.KafkaTracingAdapter;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import org.apache.kafka.clients.producer.ProducerRecord;

import pts.shade.io.opentracing.Span;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class KafkaProducerEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaProducerEnhancerTracingHandler.class);
    private EnhancerBarrier barrier = new EnhancerBarrier();

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        if (!barrier.tryEnter(Thread.currentThread(), event.getId())) {
            return;
        }
        // Argument 0 is taken as the ProducerRecord; headers are injected only after the span is
        // tagged, so the consumer side receives this span's context.
        ProducerRecord record = (ProducerRecord) event.getMethodArg(0);
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(this);
        clientTracer.setRpcApi(span, RpcTypes.KAFKA_PRODUCER, KafkaTracingAdapter.getRpcApi(record.topic()));
        if (clientTracer.isSampled(span)) {
            clientTracer.setPointcut(span, event.getPointcut());
        }
        KafkaTracingAdapter.injectIntoHeaders(span, record);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        if (!barrier.tryExit(Thread.currentThread(), event.getId())) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // The span is not kept in a field but fetched back with currentSpan on the same thread,
        // instead of being handed over from beforeAdvice.
        Span span = clientTracer.currentSpan();
        clientTracer.clientReceived(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        if (!barrier.tryExit(Thread.currentThread(), event.getId())) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // The exception is attached before closing, so it is recorded on the span together with
        // the 500 status.
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }

}
