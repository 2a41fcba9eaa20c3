/*
 * Turns an intercepted send into a ClientMockRequest when a producer mock rule exists for the
 * record's topic. The rest of the mock flow is left to EnhancerMockHandler and
 * ProducerMockResponseHandler.
 */
package com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.producer;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.holder.KafkaConfigHolder;
import com.alibaba.csp.pts.model.config.mock.rule.KafkaProducerMockRule;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.mock.EnhancerMockHandler;
import com.alibaba.csp.pts.plugin.common.mock.provider.ClientMockRequest;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaProducerEnhancerMockHandler extends EnhancerMockHandler {

    public KafkaProducerEnhancerMockHandler() {
        super(null, new ProducerMockResponseHandler());
    }

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    protected ClientMockRequest createRequest(InvokeEvent event) {
        KafkaConfigHolder configHolder = MockConfigManager.getKafkaConfigHolder();
        // The ProducerRecord is assumed to be argument 0, and the rule lookup is keyed by that
        // record's topic.
        ProducerRecord record = (ProducerRecord) event.getMethodArg(0);
        KafkaProducerMockRule mockRule = configHolder.getProducerMockRule(record.topic());
        if (mockRule == null) {
            // Null signals that this topic has no producer mock rule.
            return null;
        }
        ClientMockRequest request = new ClientMockRequest(event, RpcTypes.KAFKA_PRODUCER, getRpcApi(mockRule), mockRule);
        return request;
    }

    protected String getRpcApi(KafkaProducerMockRule rule) {
        // The API name comes from the rule's topic, whereas the consumer side takes it from the
        // record's topic.
        return rule.getTopic();
    }
}
