/*
 * Wraps each consumeMessage call in a consumer server span. beforeAdvice lets the checker strip
 * messages from the argument list, picks the main message, opens its span with batch tags, records
 * transient spans for the other sampled messages, and pushes the main span. afterAdvice or
 * throwAdvice then takes the current span and closes it with 200 or 500.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.util.DataMixSecurityChecker;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;
import java.util.Map;

import org.apache.rocketmq.common.message.MessageExt;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class MessageListenerEnhancerTracingHandler extends BaseTracingEnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageListenerEnhancerTracingHandler.class);

    /**
     * Classifies messages and reports the ones it removes through BatchConsumeSecurityHandler.
     */
    private final DataMixSecurityChecker<MessageExt> checker = new DataMixSecurityChecker<MessageExt>(
        BatchConsumeSecurityHandler.INSTANCE);

    @Override
    public boolean accept(InvokeEvent event) {
        // Argument 0 is the message list, and calls with a null or empty list are not traced.
        List<MessageExt> messages = (List<MessageExt>)event.getMethodArg(0);
        if (messages == null || messages.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // 剔除非主交易数据
        int removed = checker.checkAndRemoveQuietly(event, 0);
        // 收集链路数据初始化
        List<MessageExt> messages = (List<MessageExt>)event.getMethodArg(0);
        List<MessageExt> sampledMessages = ConsumerTracingAdapter.getSampledMessages(messages);
        MessageExt message = sampledMessages.get(0);// 取首个消息作为主链路，其他消息作为内链span存留以供分析
        Map<String, String> properties = message.getProperties();
        ServerTracer tracer = TracerFactory.getServerTracer();
        SpanContext spanContext = tracer.extractFromHeaders(properties);
        SofaTracerSpan span = (SofaTracerSpan)tracer.serverReceived(spanContext, this);

        // The removed count is added back. A batch of 3 with 1 removed therefore still gets the
        // "<batch>" suffix, and is tagged message.total 3 and message.removed 1.
        String rpcApi = ConsumerTracingAdapter.getRpcApi(message, messages.size() + removed);
        tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_CONSUMER, rpcApi);
        // Detailed tags are written only on sampled spans, and message.ids lists only the messages
        // still in the list.
        if (tracer.isSampled(span)) {
            tracer.setTag(span, "message.ids", ConsumerTracingAdapter.getMessageIds(messages));
            tracer.setPointcut(span, event.getPointcut());
            tracer.setClientApp(span, properties);
            tracer.setTag(span, "message.total", messages.size() + removed);
            tracer.setTag(span, "message.removed", removed);
        }
        // 其他采样消息生成内链span
        ConsumerTracingAdapter.createTransientSpans(sampledMessages, message, span);
        // Pushed only after createTransientSpans, because each transient span clears this context
        // first.
        SofaTraceContextHolder.getSofaTraceContext().push(span);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        String errorMessage = ConsumerTracingAdapter.getErrorMessage(returnValue);
        // A retry status returned by the listener closes the span as 500 with the status as the
        // error message. Any other return value closes it as 200.
        if (errorMessage != null) {
            tracer.setTag(span, "rpc.error.message", errorMessage);
            tracer.serverSend(span, "500", this);
        } else {
            tracer.serverSend(span, "200", this);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Span span = tracer.currentSpan();
        // The thrown exception is recorded on the current span before the span is closed with 500.
        tracer.setRpcException(span, throwable);
        tracer.serverSend(span, "500", this);
    }

}
