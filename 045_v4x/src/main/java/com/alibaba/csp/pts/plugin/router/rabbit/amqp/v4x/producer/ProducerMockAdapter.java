/*
 * Derives the producer mock API name by joining the rule's exchange and routing key with a colon,
 * and a null part appears as the text null.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.producer;

import com.alibaba.csp.pts.model.config.mock.rule.RabbitMQProducerMockRule;

public class ProducerMockAdapter {

    protected static String getRpcApi(RabbitMQProducerMockRule rule) {
        return rule.getExchange() + ":" + rule.getRoutingKey();
    }
}
