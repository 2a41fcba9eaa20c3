/*
 * Traces a batch onMessage call as one server span. Before the listener runs, it lets the data-mix
 * checker remove records, picks a sampled record to supply the parent context and opens the span.
 * It then emits short spans for the other sampled records and pushes the batch span as current.
 * afterAdvice or throwAdvice later closes that current span with 200 or 500. Entry and exit both
 * pass a barrier keyed by thread and event id.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.kafka.v10x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.util.DataMixSecurityChecker;
import com.alibaba.csp.pts.plugin.tracer.spring.kafka.v10x.KafkaTracingAdapter;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class MessageListenerEnhancerBatchTracingHandler extends BaseTracingEnhancerHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(MessageListenerEnhancerBatchTracingHandler.class);

    private final EnhancerBarrier barrier = new EnhancerBarrier();

    /**
     * Checks records of argument 0 through the shared BatchConsumeSecurityHandler.
     */
    private final DataMixSecurityChecker<ConsumerRecord> checker = new DataMixSecurityChecker<ConsumerRecord>(BatchConsumeSecurityHandler.INSTANCE);

    @Override
    public boolean accept(InvokeEvent event) {
        if (event.getMethodArg(0) instanceof List) {
            List<ConsumerRecord> records = (List<ConsumerRecord>) event.getMethodArg(0);
            if (records == null || records.isEmpty()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        final Thread thread = Thread.currentThread();
        if (!barrier.tryEnter(thread, event.getId())) {
            return;
        }
        // Removal runs before the list is read, so records holds only what remains, and removed is
        // added back to get the delivered count. E.g. 5 delivered with 2 removed leaves 3, the
        // total is 5, the name becomes topic<batch> and the tags read 5 and 2.
        int removed = checker.checkAndRemoveQuietly(event, 0);
        List<ConsumerRecord> records =(List<ConsumerRecord>) event.getMethodArg(0);
        List<ConsumerRecord> sampledRecords = KafkaTracingAdapter.getSampledRecords(records);
        ConsumerRecord consumerRecord = sampledRecords.get(0);

        ServerTracer tracer = TracerFactory.getServerTracer();
        Map<String, String> headers = KafkaTracingAdapter.getTracingHeaders(consumerRecord);
        SpanContext spanContext = tracer.extractFromHeaders(headers);

        // Cast to SofaTracerSpan because createTransientSpans reads its trace id and tags, and the
        // context holder takes that type.
        SofaTracerSpan span = (SofaTracerSpan) tracer.serverReceived(spanContext, this);
        String rpcApi = KafkaTracingAdapter.getRpcApi(consumerRecord, records.size() + removed);
        tracer.setRpcApi(span, RpcTypes.KAFKA_CONSUMER, rpcApi);
        if (tracer.isSampled(span)) {
            tracer.setClientApp(span, headers);
            tracer.setPointcut(span, event.getPointcut());
            tracer.setTag(span, "message.total", records.size() + removed);
            tracer.setTag(span, "message.removed", removed);
        }

        // Must run before the push, because each transient span clears the thread's trace context;
        // pushing first would lose the batch span that afterAdvice reads back through currentSpan.
        KafkaTracingAdapter.createTransientSpans(sampledRecords, consumerRecord, span);
        SofaTraceContextHolder.getSofaTraceContext().push(span);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        final Thread thread = Thread.currentThread();
        if (!barrier.tryExit(thread, event.getId())) {
            return;
        }

        ServerTracer tracer = TracerFactory.getServerTracer();
        // Relies on the span pushed in beforeAdvice still being current.
        SofaTracerSpan span = (SofaTracerSpan) tracer.currentSpan();
        tracer.serverSend(span, "200", this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        final Thread thread = Thread.currentThread();
        if (!barrier.tryExit(thread, event.getId())) {
            return;
        }

        ServerTracer tracer = TracerFactory.getServerTracer();
        SofaTracerSpan span = (SofaTracerSpan) tracer.currentSpan();
        tracer.setRpcException(span, throwable);
        tracer.serverSend(span, "500", this);
    }

}
