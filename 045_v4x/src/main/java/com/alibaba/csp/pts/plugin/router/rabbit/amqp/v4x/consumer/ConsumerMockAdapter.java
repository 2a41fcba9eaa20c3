/*
 * Holds helpers for the consumer mock handler. One filters message headers down to those the
 * current tracer recognises as tracing headers. The other gives a consumer rule's API name, which
 * is just its queue.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.consumer;

import com.alibaba.csp.pts.model.config.mock.rule.RabbitMQConsumerMockRule;
import com.alibaba.csp.pts.tracer.TracerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConsumerMockAdapter {

    protected static Map<String, String> getTracingHeaders(Map<String, Object> headers) {
        // A null or empty header map yields the shared immutable empty map rather than a new
        // HashMap.
        if (headers != null && !headers.isEmpty()) {
            Map<String, String> tracingHeaders = new HashMap<String, String>(5);

            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                if (TracerFactory.getTracer().isTracingHeader(entry.getKey())) {
                    // Values go through String.valueOf, so a null header value becomes the text
                    // null and other types become their toString form.
                    tracingHeaders.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            return tracingHeaders;
        }

        return Collections.emptyMap();
    }

    protected static String getRpcApi(RabbitMQConsumerMockRule mockRule) {
        return mockRule.getQueue();
    }
}
