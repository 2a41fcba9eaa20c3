/*
 * Static helpers shared by the consumer tracing handlers. They pull tracing headers from a
 * message's user properties, build the RPC API string from topic and tag, and map a listener
 * result to an error text. They also test the X-PTS-Sampled flag, pick sampled messages from a
 * batch and join message ids. Finally, they record closed per-message spans tied to a batch's main
 * span. Nothing is kept between calls except the logger, though making transient spans clears the
 * current thread's SOFA trace context.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.Tracer;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ConsumerTracingAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerTracingAdapter.class);

    /**
     * Parse TracingHeaders
     */
    public static Map<String, String> getTracingHeaders(Message message) {
        // Only user properties are scanned; a null property set yields an empty immutable map.
        final Properties properties = message.getUserProperties();
        if (properties == null) {
            return Collections.emptyMap();
        }
        final Map<String, String> headers = new HashMap<String, String>(properties.size());
        final Tracer tracer = TracerFactory.getTracer();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            // Null keys or values are skipped, and only keys the tracer recognises as tracing
            // headers are copied, so other properties never reach extractFromHeaders.
            if (entry.getKey() != null && entry.getValue() != null) {
                String key = String.valueOf(entry.getKey());
                if (tracer.isTracingHeader(key)) {
                    headers.put(key, String.valueOf(entry.getValue()));
                }
            }
        }
        return headers;
    }

    /**
     * Get RpcApi
     */
    public static String getRpcApi(Message message, boolean batchMode) {
        StringBuilder builder = new StringBuilder();
        // Topic "T" with tag "A" gives "T A", or "T A <batch>" in batch mode. A null tag drops the
        // middle part, giving "T" or "T <batch>".
        builder.append(message.getTopic());
        if (message.getTag() != null) {
            builder.append(" ").append(message.getTag());
        }
        if (batchMode) {
            builder.append(" ").append("<batch>");
        }
        return builder.toString();
    }

    /**
     * Get ErrorMessage
     */
    public static String getErrorMessage(Object returnValue) {
        // Any result other than ReconsumeLater, including null, counts as success and returns
        // null; equals is called on the constant, so a null returnValue simply returns null.
        if (Action.ReconsumeLater.equals(returnValue)) {
            return returnValue.toString();
        }
        return null;
    }

    /**
     * Whether the message carries the sampled flag
     */
    public static boolean isSampled(Message message) {
        if (message == null || message.getUserProperties() == null) {
            return false;
        }
        String sampled = message.getUserProperties("X-PTS-Sampled");
        // The flag matches "true" in any letter case, or exactly "1"; any other value, or a
        // missing property, counts as unsampled.
        if ("true".equalsIgnoreCase(sampled) || "1".equals(sampled)) {
            return true;
        }
        return false;
    }

    /**
     * Get All sampled Messages, or the first message if none is sampled
     */
    public static List<Message> getSampledMessages(List<Message> list) {
        // Null, empty and single-message lists are returned as the same object rather than as a
        // filtered copy.
        if (list == null || list.isEmpty() || list.size() == 1) {
            return list;
        }
        List<Message> sampledList = new ArrayList<Message>(list.size());
        for (Message message : list) {
            if (isSampled(message)) {
                sampledList.add(message);
            }
        }
        // When no message is sampled, the first one is used instead, so a non-empty input always
        // yields a non-empty result. For example, [a, b, c] with none flagged gives [a], and with
        // b and c flagged gives [b, c].
        if (sampledList.isEmpty()) {
            sampledList.add(list.get(0));
        }
        return sampledList;
    }

    /**
     * Transient Span
     */
    public static void createTransientSpans(List<Message> list, Message exclude, SofaTracerSpan span) {
        // An exception on one message ends the loop, so later messages get no transient span, and
        // the error is only logged at debug level. The excluded message is recognised with equals.
        try {
            for (Message message : list) {
                //skip exclude
                if (message.equals(exclude)) {
                    continue;
                }
                createTransientSpan(message, span);
            }
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    /**
     * Transient Span
     */
    private static void createTransientSpan(Message message, SofaTracerSpan reference) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        // The thread's trace context is emptied before each span is opened, which discards any
        // span held there; the batch handler pushes its main span only after all of these are
        // done.
        SofaTraceContextHolder.getSofaTraceContext().clear();
        try {
            final Map<String, String> tracingHeaders = getTracingHeaders(message);
            final SpanContext spanContext = tracer.extractFromHeaders(tracingHeaders);
            final Span span = tracer.serverReceived(spanContext, EmptyTracingHandler.getInstance());
            StringBuilder rpcApi = new StringBuilder(getRpcApi(message, false));
            // The API ends with the batch span's trace id in angle brackets, as in "T A<traceId>",
            // and the pointcut tag is copied from the batch span, so this span can be linked back
            // to the batch.
            rpcApi.append("<").append(reference.getSofaTracerSpanContext().getTraceId()).append(">");
            tracer.setRpcApi(span, RpcTypes.ROCKET_MQ_CONSUMER, rpcApi.toString());
            tracer.setClientApp(span, tracingHeaders);
            tracer.setPointcut(span, reference.getTagsWithStr().get("span.pointcut"));
            // EmptyTracingHandler is the owner for both opening and closing this span.
            tracer.serverSend(span, "200", EmptyTracingHandler.getInstance());
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    /**
     * Get message ids
     */
    public static String getMessageIds(List<Message> messages) {
        // Null or empty input gives an empty string.
        if (messages == null || messages.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Message message : messages) {
            sb.append(message.getMsgID()).append(",");
        }
        // Drops the trailing comma, so ids x and y give "x,y".
        return sb.substring(0, sb.length() - 1);
    }

}
