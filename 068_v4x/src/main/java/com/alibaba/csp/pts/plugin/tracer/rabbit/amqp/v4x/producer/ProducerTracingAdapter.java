/*
 * Provides helpers for the producer handler. They build the API name from exchange and routing
 * key, check whether a message already carries tracing headers, and produce a copy of the message
 * properties with the span context injected into its headers.
 */
package com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x.producer;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.MessageProperties;

import java.util.HashMap;
import java.util.Map;

import pts.shade.io.opentracing.Span;

public class ProducerTracingAdapter {

    /**
     * The exchange and routing key are joined with one space, so exchange "orders" and routing key
     * "created" give "orders created".
     */
    protected static String getRpcApi(String exchange, String routingKey) {
        StringBuilder builder = new StringBuilder();
        builder.append(exchange).append(" ").append(routingKey);
        return builder.toString();
    }

    protected static AMQP.BasicProperties cloneAndUpdateProperties(Span span, AMQP.BasicProperties origin) {

        // A null origin is replaced by MessageProperties.MINIMAL_BASIC, so the copy starts from
        // that preset instead of failing.
        if (origin == null) {
            origin = MessageProperties.MINIMAL_BASIC;
        }
        AMQP.BasicProperties.Builder builder = origin.builder();
        Map<String, Object> realHeaders = origin.getHeaders();
        HashMap<String, Object> ptsHeaders;

        // The caller's header map is copied rather than modified, so the original properties keep
        // their headers. Injected entries overwrite any existing header with the same key.
        if (realHeaders == null) {
            ptsHeaders = new HashMap<String, Object>(5);
        } else {
            ptsHeaders = new HashMap<String, Object>(realHeaders);
        }

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Map<String, String> headers = clientTracer.injectIntoHeaders(span.context());

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            ptsHeaders.put(entry.getKey(), entry.getValue());
        }
        // The builder was taken from origin, so every other property field carries over and only
        // the headers are replaced.
        return builder.headers(ptsHeaders).build();
    }

    protected static boolean isTracingHeaderInjected(AMQP.BasicProperties origin) {
        // Null properties, null headers and an empty header map all count as not injected.
        // Otherwise a single recognised tracing header key is enough to return true.
        if (origin == null || origin.getHeaders() == null || origin.getHeaders().isEmpty()) {
            return false;
        }

        for (Map.Entry<String, Object> entry : origin.getHeaders().entrySet()) {
            if (TracerFactory.getTracer().isTracingHeader(entry.getKey())) {
                return true;
            }
        }
        return false;
    }
}
