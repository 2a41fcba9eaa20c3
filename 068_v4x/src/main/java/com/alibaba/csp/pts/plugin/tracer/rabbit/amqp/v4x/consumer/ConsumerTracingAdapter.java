/*
 * Provides two helpers for the consumer handler. One filters incoming message headers down to
 * those the tracer recognises as tracing headers, and the other builds the API name recorded on
 * the server span.
 */
package com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x.consumer;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.rabbitmq.client.Envelope;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConsumerTracingAdapter {

    /**
     * Values are converted with String.valueOf, so a null value becomes the text "null". A null or
     * empty map returns the immutable Collections.emptyMap, and that empty map is what
     * extractFromHeaders then receives.
     */
    protected static Map<String, String> getTracingHeaders(Map<String, Object> headers) {
        if (headers != null && !headers.isEmpty()) {
            Map<String, String> tracingHeaders = new HashMap<String, String>(5);

            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                if (TracerFactory.getTracer().isTracingHeader(entry.getKey())) {
                    tracingHeaders.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            return tracingHeaders;
        }

        return Collections.emptyMap();
    }

    protected static String getRpcApi(Object consumer, Envelope envelope) {
        StringBuilder builder = new StringBuilder();
        // the consumer's String field is read as the queue name
        String queue = (String) PTSFieldAccessor.getFieldValue(consumer, String.class);
        // When no queue name is found, the name falls back to the exchange and routing key, each
        // preceded by a space. For example, exchange "orders" with routing key "new" gives "
        // orders new".
        if (StringUtils.isEmpty(queue)) {
            builder.append(" ").append(envelope.getExchange()).append(" ").append(envelope.getRoutingKey());
        } else {
            builder.append(queue);
        }
        return builder.toString();
    }
}
