/*
 * Builds mock requests for intercepted producer sends. Every event is accepted, and the message's
 * topic is then looked up in the RocketMQ config holder. Only a topic with a producer mock rule
 * yields a ClientMockRequest, typed as a RocketMQ producer call and named through
 * ProducerMockAdapter. Mocked outcomes go to the ProducerMockResponseHandler given to the
 * superclass.
 */
package com.alibaba.csp.pts.plugin.router.rocketmq.aliyun.v12x.producer;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.holder.RocketMQConfigHolder;
import com.alibaba.csp.pts.model.config.mock.rule.RocketMQProducerMockRule;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.mock.EnhancerMockHandler;
import com.alibaba.csp.pts.plugin.common.mock.provider.ClientMockRequest;
import com.alibaba.csp.pts.plugin.common.mock.provider.MockRequest;
import com.aliyun.openservices.ons.api.Message;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

public class ProducerImplEnhancerMockHandler extends EnhancerMockHandler {

    public ProducerImplEnhancerMockHandler() {
        super(null, new ProducerMockResponseHandler());
    }

    @Override
    public boolean accept(InvokeEvent event) {
        // mock rules are matched per topic in createRequest
        return true;
    }

    @Override
    protected MockRequest createRequest(InvokeEvent event) {
        // Each method signature the pointcut matches lists Message first, so argument 0 is always
        // the message being sent.
        Message message = event.getMethodArg(0);
        RocketMQConfigHolder configHolder = MockConfigManager.getRocketMQConfigHolder();

        RocketMQProducerMockRule mockRule = configHolder.getProducerMockRule(message.getTopic());
        // With no rule for the topic, no request is built; for example, a send to a topic absent
        // from the config holder returns null here.
        if(mockRule == null) {
            return null;
        }
        String rpcApi = ProducerMockAdapter.getRpcApi(mockRule);
        return new ClientMockRequest(event, RpcTypes.ROCKET_MQ_PRODUCER, rpcApi, mockRule);
    }

}
