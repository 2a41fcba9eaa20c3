/*
 * Static helpers that read tracing data from Spring AMQP messages for the consumer handlers. They
 * keep only the headers the tracer recognizes, use the consumer queue as the API name, read the
 * X-PTS-Sampled flag and choose the sampled messages of a batch. For a batch, the handler opens
 * one main span for the first chosen message. createTransientSpans then opens and closes a short
 * span for each other chosen message, named with the main span's trace id, so that trace id can be
 * found from each message's own trace.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.api.ServerTracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.amqp.core.Message;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class RabbitTracingAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitTracingAdapter.class);

    /**
     * 获取链路追踪的头信息
     */
    public static Map<String, String> getTracingHeaders(Message message) {
        // A null message or null properties returns an immutable empty map, never null, so
        // extractFromHeaders simply sees no tracing headers.
        if (message == null || message.getMessageProperties() == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> headers = message.getMessageProperties().getHeaders();
        if (headers == null || headers.isEmpty()) {
            return Collections.emptyMap();
        }
        // Values pass through String.valueOf, so a null header value becomes the text "null". Keys
        // that TracerFactory's tracer does not accept as tracing headers are dropped.
        Map<String, String> tracingHeaders = new HashMap<String, String>(5);
        for (Map.Entry<String, Object> header : headers.entrySet() ) {
            if (TracerFactory.getTracer().isTracingHeader(header.getKey())) {
                tracingHeaders.put(header.getKey(), String.valueOf(header.getValue()));
            }
        }
        return tracingHeaders;
    }

    public static String getRpcApi(Message message) {
        if (message != null && message.getMessageProperties() != null) {
            // 返回队列名称
            return message.getMessageProperties().getConsumerQueue();
        }
        // Without a message or its properties the API name is the empty string.
        return "";
    }

    public static boolean isSampled(Message message) {
        if (message == null || message.getMessageProperties() == null) {
            return false;
        }
        Map<String, Object> headers = message.getMessageProperties().getHeaders();
        if (headers == null || headers.isEmpty()) {
            return false;
        }
        // A missing header becomes the text "null", which matches neither test, so the message
        // counts as unsampled. "TRUE", "true" and "1" count as sampled; "0" or "yes" do not.
        String sampled = String.valueOf(headers.get("X-PTS-Sampled"));
        if ("true".equalsIgnoreCase(sampled) || "1".equals(sampled)) {
            return true;
        }
        return false;
    }


    /**
     * 用于将批量消息的trace id都展示在页面上, 让用户能看到所有引用该trace的消息
     * <p>
     *     这一步操作会创建临时span, 这样就能将相同的trace id, 在不同的trace里查询到
     * </p>
     */
    public static void createTransientSpans(
            List<Message> messages,
            Message excludeMessage,
            SofaTracerSpan sampledSpan) {
        try {
            for (Message message : messages) {
                // The main message already has its span from the caller, so any message that
                // equals it is skipped.
                if (message.equals(excludeMessage)) {
                    continue;
                }
                createTransientSpan(message, sampledSpan);
            }
        }
        catch (Exception e) {
            // An exception here ends the loop, so the remaining messages get no transient span. It
            // is only logged at debug level, so consumption goes on.
            LOGGER.debug(e.getMessage(), e);
        }
    }

    private static void createTransientSpan(Message message, SofaTracerSpan masterSpan) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        // 清除原始上下文内容, 重新拉起新的trace
        SofaTraceContextHolder.getSofaTraceContext().clear();
        try {
            Map<String, String> headers = RabbitTracingAdapter.getTracingHeaders(message);
            SpanContext context = tracer.extractFromHeaders(headers);
            Span dummySpan = tracer.serverReceived(context, EmptyTracingHandler.getInstance());

            // The name takes the form queue<traceId>: queue "orders" with main trace id "abc"
            // gives "orders<abc>".
            StringBuilder rpcApi = new StringBuilder(RabbitTracingAdapter.getRpcApi(message));
            rpcApi.append("<");
            rpcApi.append(masterSpan.getSofaTracerSpanContext().getTraceId());
            rpcApi.append(">");
            tracer.setRpcApi(dummySpan, RpcTypes.RABBIT_CONSUMER, rpcApi.toString());
            tracer.setClientApp(dummySpan, headers);
            // The pointcut is copied from the main span's "span.pointcut" tag rather than from an
            // invoke event.
            tracer.setPointcut(dummySpan, masterSpan.getTagsWithStr().get("span.pointcut"));

            // The span is closed at once with "200"; it exists only to link the message to the
            // batch's trace.
            tracer.serverSend(dummySpan, "200", EmptyTracingHandler.getInstance());
        }
        catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    /**
     * 获取被抽样到的消息列表
     */
    public static List<Message> getSampledMessages(List<Message> messages) {
        // Null, empty and one-element lists are returned unchanged, so a single message becomes
        // the main message whether or not it is sampled.
        if (messages == null || messages.isEmpty() || messages.size() == 1) {
            return messages;
        }
        List<Message> sampledList = new ArrayList<Message>(messages.size());
        for (Message message : messages) {
            if (RabbitTracingAdapter.isSampled(message)) {
                sampledList.add(message);
            }
        }
        if (sampledList.isEmpty()) {
            // 如果没有被抽样到, 则以第一条消息作为主消息
            sampledList.add(messages.get(0));
        }
        return sampledList;
    }
}
