/*
 * Indexes Kafka consumer and producer mock rules by trimmed topic, one map each, so a lookup is a
 * single hash get. When several rules share a topic, the first in configuration order is kept.
 */
package com.alibaba.csp.pts.config.manager.holder;

import com.alibaba.csp.pts.model.config.mock.rule.KafkaConsumerMockRule;
import com.alibaba.csp.pts.model.config.mock.rule.KafkaProducerMockRule;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;

import java.util.Map;

/**
 * Kafka mock rules, looked up by topic.
 */
public class KafkaConfigHolder {

    /**
     * Both maps are built once in the constructor and are not changed afterwards.
     */
    private final Map<String, KafkaConsumerMockRule> consumerRules;
    private final Map<String, KafkaProducerMockRule> producerRules;

    public KafkaConfigHolder(JSONArray consumerRules, JSONArray producerRules) {
        this.consumerRules = Rules.first(Rules.read(consumerRules, KafkaConsumerMockRule.class),
            new Rules.Key<KafkaConsumerMockRule>() {
                @Override
                public String of(KafkaConsumerMockRule rule) {
                    // The key is trimmed but lookups are not: a rule for " orders " is found by
                    // "orders" and not by " orders ".
                    return Rules.trim(rule.getTopic());
                }
            });
        this.producerRules = Rules.first(Rules.read(producerRules, KafkaProducerMockRule.class),
            new Rules.Key<KafkaProducerMockRule>() {
                @Override
                public String of(KafkaProducerMockRule rule) {
                    return Rules.trim(rule.getTopic());
                }
            });
    }

    public KafkaConsumerMockRule getConsumerMockRule(String topic) {
        // A null topic returns null instead of reaching the map.
        return topic == null ? null : consumerRules.get(topic);
    }

    public KafkaProducerMockRule getProducerMockRule(String topic) {
        return topic == null ? null : producerRules.get(topic);
    }
}
