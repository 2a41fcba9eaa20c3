/*
 * Helpers shared by the Kafka tracing handlers. They name consumer spans after the record topic,
 * copy tracing context between spans and record headers, and read the X-PTS-Sampled flag. They
 * also shrink a batch to the records worth tracing. The batch handler calls getSampledRecords
 * first and picks one record to back its span. It then calls createTransientSpans for the rest,
 * and each of those records gets a short span of its own.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.kafka.v10x;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.Tracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class KafkaTracingAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaTracingAdapter.class);

    /**
     * Adds the <batch> suffix only when more than one record was delivered: topic orders with
     * batch 3 gives orders<batch>, while batch 1 or 0 gives plain orders.
     */
    public static String getRpcApi(ConsumerRecord consumerRecord, int batch) {
        if (batch > 1) {
            return consumerRecord.topic() + "<batch>";
        } else {
            return consumerRecord.topic();
        }
    }

    public static String getRpcApi(ConsumerRecord consumerRecord) {
        return consumerRecord.topic();
    }

    /**
     * Returns true as soon as any header key is one the tracer recognises; a null record or null
     * header set counts as not injected.
     */
    private static boolean isTracingHeaderInjected(ProducerRecord record) {
        if (record == null || record.headers() == null) {
            return false;
        }
        Headers headers = record.headers();
        for (Header header : headers) {
            if (TracerFactory.getTracer().isTracingHeader(header.key())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips injection when tracing headers are already present, because Kafka headers.add appends
     * rather than replaces, so a second pass would leave duplicate keys. Values are written as
     * UTF-8 bytes.
     */
    public static void injectIntoHeaders(Span span, ProducerRecord record) {
        if (isTracingHeaderInjected(record)) {
            return;
        }
        Tracer tracer = TracerFactory.getTracer();
        Map<String, String> headers = tracer.injectIntoHeaders(span.context());
        for (Map.Entry< String, String> entry : headers.entrySet()) {
            record.headers().add(entry.getKey(), entry.getValue().getBytes(Tracer.CHARSET_UTF8));
        }
    }

    /**
     * Keeps only the tracer's own headers, decoded as UTF-8; when a key repeats, the later header
     * overwrites the earlier one, and no tracing header gives an empty map.
     */
    public static Map<String, String> getTracingHeaders(ConsumerRecord record) {
        Map<String, String> tracingHeaders = new HashMap<String, String>(5);
        Headers headers = record.headers();
        for (Header header : headers) {
            if (TracerFactory.getTracer().isTracingHeader(header.key())) {
                tracingHeaders.put(header.key(), new String(header.value(), Tracer.CHARSET_UTF8));
            }
        }
        return tracingHeaders;
    }

    /**
     * Reads only the last X-PTS-Sampled header: TRUE, true or 1 count as sampled, while yes or 01
     * do not; a null record or missing header gives false.
     */
    public static boolean isSampled(ConsumerRecord record) {
        if (record == null) {
            return false;
        }
        Headers headers = record.headers();
        Header sampled = headers.lastHeader("X-PTS-Sampled");
        if (sampled == null) {
            return false;
        }
        String sampledString = new String(sampled.value(), Tracer.CHARSET_UTF8);
        if ("true".equalsIgnoreCase(sampledString) || "1".equals(sampledString)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The except record is skipped by equals because it already backs the father span; an
     * exception escaping the loop ends it and is only logged at debug level.
     */
    public static void createTransientSpans(List<ConsumerRecord> records, ConsumerRecord except, SofaTracerSpan father) {
        try {
            for (ConsumerRecord record : records) {
                if (record.equals(except)) {
                    continue;
                }
                createTransientSpan(record, father);
            }
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    private static void createTransientSpan(ConsumerRecord record, SofaTracerSpan father) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        // Clears the thread's trace context so the new span takes its parent only from the record
        // headers; callers must push their own span back afterwards.
        SofaTraceContextHolder.getSofaTraceContext().clear();
        try {
            Map<String, String> headers = getTracingHeaders(record);
            SpanContext spanContext = tracer.extractFromHeaders(headers);
            Span span = tracer.serverReceived(spanContext, EmptyTracingHandler.getInstance());
            // Joins topic and batch trace id, e.g. orders<abc> for trace id abc, tying each record
            // span to the batch span.
            StringBuilder builder = new StringBuilder(getRpcApi(record));
            builder.append("<");
            builder.append(father.getSofaTracerSpanContext().getTraceId());
            builder.append(">");
            String rpcApi = builder.toString();
            tracer.setRpcApi(span, RpcTypes.KAFKA_CONSUMER, rpcApi);
            tracer.setClientApp(span, headers);
            tracer.setPointcut(span, father.getTagsWithStr().get("span.pointcut"));
            // Opened and closed at once with 200, marking arrival rather than timing processing.
            tracer.serverSend(span, "200", EmptyTracingHandler.getInstance());
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    /**
     * Lists of zero or one record come back unchanged; otherwise only sampled records are kept,
     * and if none are, the first alone is kept, so three unsampled records give a list holding
     * just the first.
     */
    public static List<ConsumerRecord> getSampledRecords(List<ConsumerRecord> records) {
        if (records == null || records.isEmpty() || records.size() == 1) {
            return records;
        }
        List<ConsumerRecord> sampled = new ArrayList<ConsumerRecord>(records.size());
        for (ConsumerRecord record : records) {
            if (isSampled(record)) {
                sampled.add(record);
            }
        }
        if (sampled.isEmpty()) {
            sampled.add(records.get(0));
        }
        return sampled;
    }

}
