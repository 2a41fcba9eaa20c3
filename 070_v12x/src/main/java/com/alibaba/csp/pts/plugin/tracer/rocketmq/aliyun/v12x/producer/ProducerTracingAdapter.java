/*
 * Helpers for producer tracing that build a message's span name and copy tracing headers into the
 * message's user properties.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.producer;

import com.aliyun.openservices.ons.api.Message;

import java.util.Map;
import java.util.Properties;

public class ProducerTracingAdapter {
    /**
     * Builds "topic tag", or only the topic when the tag is null; for example, topic "orders" with
     * tag "paid" gives "orders paid".
     */
    public static String getRpcApi(Message message) {
        StringBuilder sb = new StringBuilder();
        sb.append(message.getTopic());
        if (message.getTag() != null) {
            sb.append(" ").append(message.getTag());
        }
        return sb.toString();
    }

    public static void injectIntoUserProperties(Message message, Map<String, String> headers) {
        // A null or empty header map leaves the message untouched.
        if (headers == null || headers.isEmpty()) {
            return;
        }

        // When the message has no user properties, an empty Properties object is set first.
        if (message.getUserProperties() == null) {
            message.setUserProperties(new Properties());
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Entries with a null value are skipped, so only headers that have a value reach the
            // message.
            if (entry.getValue() == null) {
                continue;
            }

            message.putUserProperties(entry.getKey(), entry.getValue());
        }
    }
}
