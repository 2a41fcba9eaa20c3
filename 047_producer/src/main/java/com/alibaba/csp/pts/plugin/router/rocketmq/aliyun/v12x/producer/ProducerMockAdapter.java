/*
 * Uses the rule's topic as the API name of a producer mock request.
 */
package com.alibaba.csp.pts.plugin.router.rocketmq.aliyun.v12x.producer;

import com.alibaba.csp.pts.model.config.mock.rule.RocketMQProducerMockRule;

public class ProducerMockAdapter {

    public static String getRpcApi(RocketMQProducerMockRule mockRule) {
        return mockRule.getTopic();
    }

}
