/*
 * Records a server-side span for each record returned by a consumer poll, and does nothing before
 * the call or when it throws. After poll returns, each record's tracing headers are read through
 * KafkaTracingAdapter, and the extracted context becomes the parent of a new span tagged with the
 * topic. That span is closed at once with status 200.
 */
package com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x.KafkaTracingAdapter;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Iterator;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;

import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class KafkaConsumerEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaConsumerEnhancerTracingHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        // A null result or an empty batch returns early, so no tracer is looked up for polls that
        // found nothing.
        if (returnValue == null) {
            return;
        }
        @SuppressWarnings("rawtypes")
        ConsumerRecords container = (ConsumerRecords) returnValue;
        if (container.isEmpty()) {
            return;
        }
        ServerTracer tracer = TracerFactory.getServerTracer();
        @SuppressWarnings("unchecked")
        Iterator<ConsumerRecord> iterator = container.iterator();
        while (iterator.hasNext()) {
            // Declared outside the try so the finally block can close the span even when tagging
            // fails; if reading the record or creating the span throws, span stays null and
            // nothing is closed.
            Span span = null;
            try {
                ConsumerRecord record = iterator.next();
                Map<String, String> tracingHeaders = KafkaTracingAdapter.getTracingHeaders(record);
                SpanContext spanContext = tracer.extractFromHeaders(tracingHeaders);
                span = tracer.serverReceived(spanContext, this);
                String rpcApi = KafkaTracingAdapter.getRpcApi(record.topic());
                tracer.setRpcApi(span, RpcTypes.KAFKA_CONSUMER, rpcApi);
                if (tracer.isSampled(span)) {
                    tracer.setPointcut(span, event.getPointcut());
                }
            } catch (Exception e) {
                LOGGER.debug(e.getMessage(), e);
            } finally {
                if (span != null) {
                    // Closing right after opening means each span marks receipt of the record, not
                    // the processing that happens after poll returns.
                    tracer.serverSend(span, "200", this);
                }
            }
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
    }

}
