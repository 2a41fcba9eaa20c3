/*
 * A mock rule that adds the Kafka topic of the sends it covers to the fields of the shared rule.
 */
package com.alibaba.csp.pts.model.config.mock.rule;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;

/**
 * Mocks sending to a Kafka topic.
 */
public class KafkaProducerMockRule extends BaseMockRule {

    private String topic;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
