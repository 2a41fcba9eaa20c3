/*
 * A mock rule that adds the name of the RabbitMQ queue whose consumption it covers to the fields
 * of the shared rule.
 */
package com.alibaba.csp.pts.model.config.mock.rule;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;

/**
 * Mocks the consumption of a RabbitMQ queue.
 */
public class RabbitMQConsumerMockRule extends BaseMockRule {

    private String queue;

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }
}
