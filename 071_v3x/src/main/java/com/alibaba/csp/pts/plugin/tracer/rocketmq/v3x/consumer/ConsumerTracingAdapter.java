/*
 * Static helpers for the listener tracing handler. They build the RPC API label from topic and
 * tags, turn RocketMQ retry statuses into error text, read the per-message sampled flag, join
 * message ids, and choose which messages in a batch get a span. getSampledMessages and
 * createTransientSpans work as a pair: the first entry of the sampled list carries the main span,
 * and each other entry gets its own short span that is opened and closed at once.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.ArrayList;
import java.util.List;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ConsumerTracingAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerTracingAdapter.class);

    /**
     * Label is the topic, plus a space and the tags when tags are not null; topic "orders" with
     * tags "paid" gives "orders paid", with null tags just "orders".
     */
    public static String getRpcApi(MessageExt message) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(message.getTopic());
        if (message.getTags() != null) {
            buffer.append(" ").append(message.getTags());
        }
        return buffer.toString();
    }

    /**
     * Same label as above with "<batch>" appended when isBatch is true, e.g. "orders paid<batch>".
     */
    public static String getRpcApi(MessageExt message, boolean isBatch) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(message.getTopic());
        if (message.getTags() != null) {
            buffer.append(" ").append(message.getTags());
        }
        if (isBatch) {
            buffer.append("<batch>");
        }
        return buffer.toString();
    }

    /**
     * Only the two retry results, RECONSUME_LATER for concurrent listeners and
     * SUSPEND_CURRENT_QUEUE_A_MOMENT for orderly ones, give their name back; any other result,
     * including null, gives null, which the caller treats as success.
     */
    public static String getErrorMessage(Object result) {
        if (ConsumeConcurrentlyStatus.RECONSUME_LATER.equals(result)) {
            return result.toString();
        } else if (ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT.equals(result)) {
            return result.toString();
        }
        return null;
    }

    /**
     * False for a null message or a null property map; otherwise the flag counts only as "true" in
     * any letter case or as "1", so "TRUE" is sampled and "yes" is not.
     */
    public static boolean isSampled(MessageExt message) {
        if (message == null || message.getProperties() == null) {
            return false;
        }
        String s = message.getProperty("X-PTS-Sampled");
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /**
     * The message already covered by the main span is skipped by equals; failures for one message
     * are caught inside createTransientSpan, so the loop goes on to the next.
     */
    public static void createTransientSpans(List<MessageExt> messages, MessageExt sampledMessage,
        SofaTracerSpan current) {
        try {
            for (MessageExt message : messages) {
                if (message.equals(sampledMessage)) {
                    continue;
                }
                createTransientSpan(message, current);
            }
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    private static void createTransientSpan(MessageExt message, SofaTracerSpan parent) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        // Empties the thread's SOFATracer context before each transient span; the caller pushes
        // the main span only after this loop, so the main span is not removed here.
        SofaTraceContextHolder.getSofaTraceContext().clear();
        try {
            SpanContext parentContext = tracer.extractFromHeaders(message.getProperties());
            Span span = tracer.serverReceived(parentContext, EmptyTracingHandler.getInstance());
            StringBuilder rpcApi = new StringBuilder(getRpcApi(message));
            // The main span's trace id is appended in angle brackets, tying this span's label to
            // the batch span.
            rpcApi.append("<").append(parent.getSofaTracerSpanContext().getTraceId()).append(">");
            tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_CONSUMER, rpcApi.toString());
            // 设置上游应用
            tracer.setClientApp(span, message.getProperties());
            // 设置切点
            tracer.setPointcut(span, parent.getTagsWithStr().get("span.pointcut"));
            tracer.serverSend(span, "200", EmptyTracingHandler.getInstance());
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    /**
     * Null, empty and one-element lists are returned as the same object, sampled or not. Otherwise
     * a new list holds the flagged messages, falling back to the first message so it is never
     * empty: for [m1, m2, m3] with only m2 flagged it gives [m2], with none flagged it gives [m1].
     */
    public static List<MessageExt> getSampledMessages(List<MessageExt> messages) {
        if (messages == null || messages.isEmpty() || messages.size() == 1) {
            return messages;
        }
        List<MessageExt> sampledMessages = new ArrayList<MessageExt>(messages.size());
        for (MessageExt message : messages) {
            if (isSampled(message)) {
                sampledMessages.add(message);
            }
        }
        if (sampledMessages.isEmpty()) {
            sampledMessages.add(messages.get(0));
        }
        return sampledMessages;
    }

    public static String getMessageIds(List<MessageExt> messages) {
        if (messages == null || messages.isEmpty()) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        for (MessageExt message : messages) {
            buffer.append(message.getMsgId()).append(",");
        }
        // Cuts the trailing comma, so ids "a" and "b" become "a,b"; a null or empty list returns
        // "" above.
        return buffer.substring(0, buffer.length() - 1);
    }

}
