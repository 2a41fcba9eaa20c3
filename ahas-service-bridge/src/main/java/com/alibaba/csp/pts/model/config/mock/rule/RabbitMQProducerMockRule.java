/*
 * A mock rule that adds the RabbitMQ exchange and routing key of the publishes it covers to the
 * fields of the shared rule. Both are plain strings and are null when the JSON omits them.
 */
package com.alibaba.csp.pts.model.config.mock.rule;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;

/**
 * Mocks publishing to a RabbitMQ exchange with a routing key.
 */
public class RabbitMQProducerMockRule extends BaseMockRule {

    private String exchange;

    private String routingKey;

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }
}
