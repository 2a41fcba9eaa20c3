/*
 * Moves tracing context between Kafka record headers and the tracer. On the producer side, a
 * span's context is written into a ProducerRecord's headers; on the consumer side, the matching
 * headers are read back into a string map. Which header keys count as tracing headers is decided
 * by the tracer from TracerFactory, and values are encoded and decoded with Tracer.CHARSET_UTF8 on
 * both sides.
 */
package com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.Tracer;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

import pts.shade.io.opentracing.Span;

public class KafkaTracingAdapter {
    public static String getRpcApi(String topic) {
        return topic;
    }

    /**
     * Returns false for a null record or null headers, otherwise true as soon as one header key is
     * a tracing header.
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

    public static void injectIntoHeaders(Span span, ProducerRecord record) {
        // Skips injection when any header already carries a tracing key, so a record that already
        // holds a context is left unchanged and gets no duplicate keys.
        if (isTracingHeaderInjected(record)) {
            return;
        }
        Tracer tracer = TracerFactory.getTracer();
        Map<String, String> headers = tracer.injectIntoHeaders(span.context());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            record.headers().add(entry.getKey(), entry.getValue().getBytes(Tracer.CHARSET_UTF8));
        }
    }

    public static Map<String, String> getTracingHeaders(ConsumerRecord record) {
        // Keeps only tracing headers; when a key appears more than once, the last one read wins
        // because put overwrites the earlier value.
        Map<String, String> tracingHeaders = new HashMap<String, String>(5);
        for (Header header : record.headers()) {
            if (TracerFactory.getTracer().isTracingHeader(header.key())) {
                tracingHeaders.put(header.key(), new String(header.value(), Tracer.CHARSET_UTF8));
            }
        }
        return tracingHeaders;
    }
}
