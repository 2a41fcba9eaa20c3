/*
 * Static helpers that turn RocketMQ consumer messages into tracing data: api names built from
 * topic and tags, sampling checks on the X-PTS-Sampled property, mapping of listener statuses to
 * error text, and comma-joined message ids. MessageListenerEnhancerTracingHandler chooses the main
 * message of a batch with getSampledMessages. It then calls createTransientSpans, so each other
 * sampled message gets its own closed span that carries the main span's trace id.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.api.ServerTracer;

import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.common.message.MessageExt;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ConsumerTracingAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerTracingAdapter.class);

    /**
     * message到rpc api的转换
     */
    public static String getRpcApi(MessageExt message) {
        // Gives the topic alone, or the topic, a space and the tags when tags are set. For
        // example, topic T with tag A gives "T A", and with no tag gives "T".
        StringBuilder builder = new StringBuilder();
        builder.append(message.getTopic());
        if (message.getTags() != null) {
            builder.append(" ")
                    .append(message.getTags());
        }
        return builder.toString();
    }

    public static String getRpcApi(MessageExt message, int size) {
        StringBuilder builder = new StringBuilder();
        builder.append(message.getTopic());
        if (message.getTags() != null) {
            builder.append(" ")
                    .append(message.getTags());
        }
        // Only a size above one adds the mark, so size 3 gives "T A<batch>" and size 1 gives "T
        // A".
        if (size > 1) {
            builder.append("<batch>");
        }
        return builder.toString();
    }

    public static String getErrorMessage(Object returnValue) {
        // Only these two retry statuses count as errors and return their toString. Any other
        // value, including null and the success statuses, returns null.
        if (ConsumeConcurrentlyStatus.RECONSUME_LATER.equals(returnValue)) {
            return returnValue.toString();
        }
        if (ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT.equals(returnValue)) {
            return returnValue.toString();
        }
        return null;
    }

    public static boolean isSampled(MessageExt message) {
        // A null message or null properties means unsampled. Otherwise X-PTS-Sampled must be
        // "true" in any letter case, or exactly "1".
        if (message == null || message.getProperties() == null) {
            return false;
        }
        String sampled = message.getProperty("X-PTS-Sampled");
        if ("true".equalsIgnoreCase(sampled) || "1".equals(sampled)) {
            return true;
        }
        return false;
    }

    /**
     * 剔除主链路消息，其他消息生成内链span
     */
    public static void createTransientSpans(List<MessageExt> messages, MessageExt message, SofaTracerSpan reference) {
        try {
            for (MessageExt m : messages) {
                // Skips the main message by equals, so it gets no second span. The catch sits
                // outside the loop, so one failure skips all remaining messages.
                if (m.equals(message)) {
                    continue;
                }
                createTransientSpan(m, reference);
            }
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    private static void createTransientSpan(MessageExt message, SofaTracerSpan reference) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        // Clears the holder's trace context before each transient span is extracted and received.
        SofaTraceContextHolder.getSofaTraceContext().clear();
        try {
            SpanContext spanContext = tracer.extractFromHeaders(message.getProperties());
            Span span = tracer.serverReceived(spanContext, EmptyTracingHandler.getInstance());
            StringBuilder rpcApi = new StringBuilder(getRpcApi(message));
            // The api carries the main span's trace id in angle brackets, for example "T A<id>".
            // The pointcut is copied from the main span's span.pointcut tag.
            rpcApi.append("<");
            rpcApi.append(reference.getSofaTracerSpanContext().getTraceId());
            rpcApi.append(">");
            tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_CONSUMER, rpcApi.toString());
            tracer.setClientApp(span, message.getProperties());
            tracer.setPointcut(span, reference.getTagsWithStr().get("span.pointcut"));
            tracer.serverSend(span, "200", EmptyTracingHandler.getInstance());
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    /**
     * 返回已采样的消息，若没有则返回首个消息
     */
    public static List<MessageExt> getSampledMessages(List<MessageExt> messages) {
        // Null, empty and single-element lists are returned as the same object.
        if (messages == null || messages.isEmpty() || messages.size() == 1) {
            return messages;
        }
        List<MessageExt> list = new ArrayList<MessageExt>(messages.size());
        for (MessageExt message : messages) {
            if (ConsumerTracingAdapter.isSampled(message)) {
                list.add(message);
            }
        }
        // 都不是主交易，取第一个作为主链路
        if (list.isEmpty()) {
            // When no message is sampled, the first one becomes the main message. For example, [a,
            // b] with neither sampled gives [a], while [a, b, c] with b and c sampled gives [b,
            // c].
            list.add(messages.get(0));
        }
        return list;
    }

    /**
     * 以逗号拼接消息ID
     */
    public static String getMessageIds(List<MessageExt> messages) {
        if (messages == null || messages.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (MessageExt message : messages) {
            sb.append(message.getMsgId()).append(",");
        }
        // Dropping the last character removes the trailing comma, so ids A and B give "A,B".
        return sb.substring(0, sb.length() - 1);
    }

}
