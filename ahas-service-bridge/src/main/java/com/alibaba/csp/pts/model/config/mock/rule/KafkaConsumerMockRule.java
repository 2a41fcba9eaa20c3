package com.alibaba.csp.pts.model.config.mock.rule;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;

/**
 * Mocks the consumption of a Kafka topic.
 */
public class KafkaConsumerMockRule extends BaseMockRule {

    private String topic;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
