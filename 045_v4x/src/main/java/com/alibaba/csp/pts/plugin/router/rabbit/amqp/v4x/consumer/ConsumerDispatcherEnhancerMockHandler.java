/*
 * Builds a server-side mock request when an intercepted handleDelivery call delivers to a queue
 * that has a consumer mock rule. It takes the queue from the consumer argument and looks up the
 * rule in the RabbitMQ config holder, returning null when none matches. On a match it collects
 * tracing headers from the message properties and uses the rule's queue as the API name.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.consumer;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.holder.RabbitMQConfigHolder;
import com.alibaba.csp.pts.model.config.mock.rule.RabbitMQConsumerMockRule;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.mock.EnhancerMockHandler;
import com.alibaba.csp.pts.plugin.common.mock.provider.MockRequest;
import com.alibaba.csp.pts.plugin.common.mock.provider.ServerMockRequest;
import com.rabbitmq.client.BasicProperties;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;

public class ConsumerDispatcherEnhancerMockHandler extends EnhancerMockHandler {

    @Override
    protected MockRequest createRequest(InvokeEvent event) {
        // Argument 0 is the Consumer, and the value PTSFieldAccessor reads for its String-typed
        // field is used as the queue name.
        Object consumer = event.getMethodArg(0);
        String queue = (String) PTSFieldAccessor.getFieldValue(consumer, String.class);

        RabbitMQConfigHolder configHolder = MockConfigManager.getRabbitMQConfigHolder();
        RabbitMQConsumerMockRule mockRule = configHolder.getConsumerMockRule(queue);
        if (mockRule == null) { // 没有命中 Mock Rule
            return null;
        }

        // Index 3 is the AMQP$BasicProperties slot in the signature fixed by
        // ConsumerDispatcherPointcut: 0 Consumer, 1 String, 2 Envelope, 3 properties, 4 body.
        BasicProperties properties = (BasicProperties) event.getMethodArg(3);
        Map<String, String> tracingHeaders = ConsumerMockAdapter.getTracingHeaders(properties.getHeaders());

        String rpcApi = ConsumerMockAdapter.getRpcApi(mockRule);
        return new ServerMockRequest(event, RpcTypes.RABBIT_CONSUMER, rpcApi, mockRule, tracingHeaders);
    }
}
