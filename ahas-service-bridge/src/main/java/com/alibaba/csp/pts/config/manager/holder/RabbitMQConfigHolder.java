/*
 * Indexes RabbitMQ mock rules. Consumer rules are keyed by trimmed queue and producer rules by a
 * string combining exchange and routing key; in both maps the first rule per key is kept.
 */
package com.alibaba.csp.pts.config.manager.holder;

import com.alibaba.csp.pts.model.config.mock.rule.RabbitMQConsumerMockRule;
import com.alibaba.csp.pts.model.config.mock.rule.RabbitMQProducerMockRule;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;

import java.util.Map;

/**
 * RabbitMQ mock rules: consumer rules by queue, producer rules by exchange and routing key (a missing
 * exchange is the default exchange "").
 */
public class RabbitMQConfigHolder {

    private final Map<String, RabbitMQConsumerMockRule> consumerRules;
    private final Map<String, RabbitMQProducerMockRule> producerRules;

    public RabbitMQConfigHolder(JSONArray consumerRules, JSONArray producerRules) {
        this.consumerRules = Rules.first(Rules.read(consumerRules, RabbitMQConsumerMockRule.class),
            new Rules.Key<RabbitMQConsumerMockRule>() {
                @Override
                public String of(RabbitMQConsumerMockRule rule) {
                    return Rules.trim(rule.getQueue());
                }
            });
        this.producerRules = Rules.first(Rules.read(producerRules, RabbitMQProducerMockRule.class),
            new Rules.Key<RabbitMQProducerMockRule>() {
                @Override
                public String of(RabbitMQProducerMockRule rule) {
                    // key never returns null, so every producer rule is indexed, even one with
                    // neither exchange nor routing key (two empty parts).
                    return key(Rules.trim(rule.getExchange()), Rules.trim(rule.getRoutingKey()));
                }
            });
    }

    public RabbitMQConsumerMockRule getConsumerMockRule(String queue) {
        return queue == null ? null : consumerRules.get(queue);
    }

    public RabbitMQProducerMockRule getProducerMockRule(String exchange, String routingKey) {
        // Nulls map to "" here just as in the rules, so exchange null with routing key "a" finds a
        // rule that has no exchange and routing key "a".
        return producerRules.get(key(exchange, routingKey));
    }

    private static String key(String exchange, String routingKey) {
        // The newline separates the parts, so exchange "ab" with routing key "c" and exchange "a"
        // with routing key "bc" give different keys.
        return (exchange == null ? "" : exchange) + '\n' + (routingKey == null ? "" : routingKey);
    }
}
