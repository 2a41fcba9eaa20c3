/*
 * Builds a client-side mock request for an intercepted basicPublish call when a producer mock rule
 * exists for its exchange and routing key, and returns null otherwise.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.producer;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.holder.RabbitMQConfigHolder;
import com.alibaba.csp.pts.model.config.mock.rule.RabbitMQProducerMockRule;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.mock.EnhancerMockHandler;
import com.alibaba.csp.pts.plugin.common.mock.provider.ClientMockRequest;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

public class ChannelNEnhancerMockHandler extends EnhancerMockHandler {

    @Override
    protected ClientMockRequest createRequest(InvokeEvent event) {
        // Arguments 0 and 1 are the exchange and routing key, following the parameter order fixed
        // in ChannelNPointcut.
        String exchange = (String) event.getMethodArg(0);
        String routingKey = (String) event.getMethodArg(1);

        RabbitMQConfigHolder configHolder = MockConfigManager.getRabbitMQConfigHolder();
        RabbitMQProducerMockRule mockRule = configHolder.getProducerMockRule(exchange, routingKey);
        if (mockRule == null) { // 没有命中 Mock Rule
            return null;
        }

        // The API name has the form exchange:routingKey, so exchange orders with key created gives
        // orders:created.
        String rpcApi = ProducerMockAdapter.getRpcApi(mockRule);
        return new ClientMockRequest(event, RpcTypes.RABBIT_PRODUCER, rpcApi, mockRule);
    }

}
