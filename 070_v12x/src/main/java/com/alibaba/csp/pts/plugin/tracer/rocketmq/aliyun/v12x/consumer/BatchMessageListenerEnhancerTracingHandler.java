/*
 * Traces one call to a batch listener's consume method as a single server span. accept skips null
 * or empty batches. beforeAdvice first lets the checker strip messages from the list, then picks a
 * representative sampled message and opens the span from its headers. It tags the span with batch
 * counts, records short-lived spans for the other sampled messages and pushes the main span onto
 * the SOFA trace context. afterAdvice and throwAdvice later close the tracer's current span with
 * "200" or "500", so they depend on beforeAdvice having left this span there.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.util.DataMixSecurityChecker;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.aliyun.openservices.ons.api.Message;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import java.util.List;
import java.util.Map;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class BatchMessageListenerEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchMessageListenerEnhancerTracingHandler.class);
    /**
     * Bound to the shared BatchConsumeSecurityHandler, which classifies each message and traces
     * the ones that are removed.
     */
    private final DataMixSecurityChecker<Message> checker;

    public BatchMessageListenerEnhancerTracingHandler() {
        this.checker = new DataMixSecurityChecker<Message>(BatchConsumeSecurityHandler.INSTANCE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean accept(InvokeEvent event) {
        // Argument 0 is the message list, as the pointcut's parameter types fix consume(List,
        // ConsumeContext).
        List<Message> messages = (List<Message>) event.getMethodArg(0);
        if (messages == null || messages.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beforeAdvice(InvokeEvent event) throws InterruptProcessException {
        // This runs before the list is read again, so messages, sampledMessages and the ids tag
        // all see the batch after removal; removed holds how many messages were taken out.
        int removed = this.checker.checkAndRemoveQuietly(event, 0);
        int total = 0;
        List<Message> messages = (List<Message>) event.getMethodArg(0);
        List<Message> sampledMessages = ConsumerTracingAdapter.getSampledMessages(messages);
        // getSampledMessages falls back to the first message, so get(0) does not fail while the
        // list is non-empty, and it always is: the checker removes test messages only from a batch
        // that also holds normal ones.
        Message message = sampledMessages.get(0);
        Map<String, String> tracingHeaders = ConsumerTracingAdapter.getTracingHeaders(message);
        ServerTracer tracer = TracerFactory.getServerTracer();
        SpanContext spanContext = tracer.extractFromHeaders(tracingHeaders);
        SofaTracerSpan span = (SofaTracerSpan) tracer.serverReceived(spanContext, this);
        // total adds the removed count back to get the original batch size, and the API gets the
        // "<batch>" suffix only when that size exceeds one. For example, 1 kept plus 2 removed
        // gives total 3 and "T A <batch>", even though only one message is left to consume.
        String rpcApi = ConsumerTracingAdapter.getRpcApi(message, (total = messages.size() + removed) > 1);
        tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_CONSUMER, rpcApi);
        // Tags beyond the API are attached only when the tracer sampled the span.
        if (tracer.isSampled(span)) {
            tracer.setTag(span, "message.ids", ConsumerTracingAdapter.getMessageIds(messages));
            tracer.setPointcut(span, event.getPointcut());
            tracer.setClientApp(span, tracingHeaders);
            tracer.setTag(span, "message.total", total);
            tracer.setTag(span, "message.removed", removed);
        }
        //Transient Span
        ConsumerTracingAdapter.createTransientSpans(sampledMessages, message, span);
        // Each other sampled message first gets its own closed span whose API carries this span's
        // trace id, skipping the representative because it owns the main span. Making those spans
        // clears the thread's trace context each time, so the main span is pushed only afterwards,
        // where afterAdvice and throwAdvice find it as the current span.
        SofaTraceContextHolder.getSofaTraceContext().push(span);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        String message = ConsumerTracingAdapter.getErrorMessage(returnValue);
        // Only a ReconsumeLater result yields an error text, which is tagged on the span and
        // closes it with "500".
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
        // The thrown exception is attached to the span before it is closed with "500".
        tracer.setRpcException(span, throwable);
        tracer.serverSend(span, "500", this);
    }

}
