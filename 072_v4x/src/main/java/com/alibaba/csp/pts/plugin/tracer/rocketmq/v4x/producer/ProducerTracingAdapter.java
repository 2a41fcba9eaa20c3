package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.producer;

import java.util.Map;

import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.protocol.header.SendMessageRequestHeader;

public class ProducerTracingAdapter {

    public static String getRpcApi(Message message) {
        StringBuilder sb = new StringBuilder();
        sb.append(message.getTopic());
        if (message.getTags() != null) {
            sb.append(" ").append(message.getTags());
        }
        return sb.toString();
    }

    public static void injectIntoRequestHeader(SendMessageRequestHeader requestHeader, Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return;
        }

        StringBuilder properties;
        // RocketMQ消息属性：键与值之间用 ASCII 1 分隔，各属性之间用 ASCII 2 分隔
        if (requestHeader.getProperties() == null) {
            properties = new StringBuilder();
        } else {
            properties = new StringBuilder(requestHeader.getProperties());
            // 4.x clients leave out the separator after the last property
            if (properties.length() > 0 && properties.charAt(properties.length() - 1) != '\u0002') {
                properties.append('\u0002');
            }
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            properties.append(entry.getKey());
            properties.append('\u0001');
            properties.append(entry.getValue());
            properties.append('\u0002');
        }
        requestHeader.setProperties(properties.toString());
    }
}
