package com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.producer;

import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.protocol.header.SendMessageRequestHeader;

import java.util.Map;

public class ProducerTracingAdapter {

    public static String getRpcApi(Message message) {
        StringBuilder apiStringBuilder = new StringBuilder();
        apiStringBuilder.append(message.getTopic());
        if (message.getTags() != null) {
            apiStringBuilder.append(" ").append(message.getTags());
        }

        return apiStringBuilder.toString();
    }

    public static void injectIntoRequestHeader(SendMessageRequestHeader requestHeader, Map<String, String> textMap) {
        if (textMap == null || textMap.isEmpty()) {
            return;
        }

        StringBuilder sb;
        if (requestHeader.getProperties() == null) {
            sb = new StringBuilder();
        } else {
            sb = new StringBuilder(requestHeader.getProperties());
        }
        for (Map.Entry<String, String> entry : textMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            // key and value are separated by \u0001, properties by \u0002
            sb.append(entry.getKey()).append('\u0001').append(entry.getValue()).append('\u0002');
        }
        requestHeader.setProperties(sb.toString());
    }
}
