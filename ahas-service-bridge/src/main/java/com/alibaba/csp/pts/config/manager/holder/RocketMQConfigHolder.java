/*
 * Indexes RocketMQ producer mock rules by trimmed topic, keeping the first rule per topic in
 * configuration order; the map is built once in the constructor.
 */
package com.alibaba.csp.pts.config.manager.holder;

import com.alibaba.csp.pts.model.config.mock.rule.RocketMQProducerMockRule;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;

import java.util.Map;

/**
 * RocketMQ producer mock rules, looked up by topic.
 */
public class RocketMQConfigHolder {

    private final Map<String, RocketMQProducerMockRule> producerRules;

    public RocketMQConfigHolder(JSONArray producerRules) {
        this.producerRules = Rules.first(Rules.read(producerRules, RocketMQProducerMockRule.class),
            new Rules.Key<RocketMQProducerMockRule>() {
                @Override
                public String of(RocketMQProducerMockRule rule) {
                    return Rules.trim(rule.getTopic());
                }
            });
    }

    public RocketMQProducerMockRule getProducerMockRule(String topic) {
        // A null topic gives null; any other topic must match the trimmed rule key exactly.
        return topic == null ? null : producerRules.get(topic);
    }
}
