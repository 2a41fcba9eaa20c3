/*
 * Traces each call to a RocketMQ listener's consumeMessage as one server span. beforeAdvice first
 * has the checker remove messages from argument 0, counting them, then opens a span from the first
 * sampled message's properties, tags it with batch details, emits transient spans for the other
 * sampled messages, and pushes the span on the SOFATracer context. afterAdvice and throwAdvice
 * read that span back through currentSpan and close it with "200" or "500".
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.util.DataMixSecurityChecker;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;
import java.util.Map;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class MessageListenerEnhancerTracingHandler extends BaseTracingEnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageListenerEnhancerTracingHandler.class);

    private final DataMixSecurityChecker<MessageExt> checker = new DataMixSecurityChecker<MessageExt>(
            BatchConsumeSecurityHandler.INSTANCE);

    /**
     * Only calls whose first argument is a non-empty message list are traced; a null or empty list
     * returns false.
     */
    public boolean accept(InvokeEvent event) {
        List<MessageExt> messages = (List<MessageExt>) event.getMethodArg(0);
        if (messages == null || messages.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // 压测数据区分
        int removedCount = checker.checkAndRemoveQuietly(event, 0);

        List<MessageExt> messages = (List<MessageExt>) event.getMethodArg(0);
        List<MessageExt> sampledMessages = ConsumerTracingAdapter.getSampledMessages(messages);
        MessageExt sampledMessage = sampledMessages.get(0);
        Map<String, String> httpHeaders = sampledMessage.getProperties();
        ServerTracer tracer = TracerFactory.getServerTracer();
        SpanContext parent = tracer.extractFromHeaders(httpHeaders);
        SofaTracerSpan span = (SofaTracerSpan) tracer.serverReceived(parent, this);
        // The "<batch>" suffix is added whenever the list holds more than one message.
        String rpcApi = ConsumerTracingAdapter.getRpcApi(sampledMessage, messages.size() > 1);
        tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_CONSUMER, rpcApi);

        // Detail tags are written only on sampled spans; message.total adds the removed count
        // back, so 5 remaining and 2 removed gives total 7 and removed 2.
        if (tracer.isSampled(span)) {
            tracer.setTag(span, "message.ids", ConsumerTracingAdapter.getMessageIds(messages));
            // 设置切点
            tracer.setPointcut(span, event.getPointcut());
            // 设置上游应用
            tracer.setClientApp(span, httpHeaders);
            tracer.setTag(span, "message.total", messages.size() + removedCount);
            tracer.setTag(span, "message.removed", removedCount);
        }

        // Runs before the push below because createTransientSpan clears the trace context for each
        // message.
        ConsumerTracingAdapter.createTransientSpans(sampledMessages, sampledMessage, span);
        // Pushing makes this span current, which afterAdvice and throwAdvice rely on to find it.
        SofaTraceContextHolder.getSofaTraceContext().push(span);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object result) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        // A retry status from either listener type marks the span with an error tag and "500";
        // every other result closes it with "200".
        String errorMessage = ConsumerTracingAdapter.getErrorMessage(result);
        if (errorMessage != null) {
            tracer.setTag(span, "rpc.error.message", errorMessage);
            tracer.serverSend(span, "500", this);
        } else {
            tracer.serverSend(span, "200", this);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable error) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        // An exception thrown by the listener is recorded on the span, which is then closed with
        // "500".
        tracer.setRpcException(span, error);
        tracer.serverSend(span, "500", this);
    }

}
