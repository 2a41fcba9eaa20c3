/*
 * Calls an application pull callback and a concurrent listener directly, as the RocketMQ client
 * would, after count-1 rules are loaded for each class name. The first call to each reaches its
 * own trivial body. The second is stopped by the woven code, which ends the two differently: the
 * callback throws and the listener returns a status.
 */
package com.example.sentinel.rocketmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.taobao.csp.ahas.sentinel.api.SentinelBlockException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.rocketmq.client.consumer.PullCallback;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.Test;

/**
 * Runs with the agent and -Dahas.sentinel.agent.plugin.mq.enabled=true: the application's pull callback
 * and concurrent listener are resources of their class, called here as the client calls them with what
 * the broker sent; a blocked callback throws SentinelBlockException and a blocked listener answers
 * RECONSUME_LATER.
 */
class RocketMQPluginTest {

    /**
     * Its methods do nothing, so an exception from onSuccess can only come from the code woven
     * around them.
     */
    static class Callback implements PullCallback {
        @Override
        public void onSuccess(PullResult pullResult) {
        }

        @Override
        public void onException(Throwable e) {
        }
    }

    /**
     * Always answers CONSUME_SUCCESS, so a RECONSUME_LATER result can only come from the plugin.
     */
    static class Listener implements MessageListenerConcurrently {
        @Override
        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
    }

    @Test
    void secondDeliveriesAreBlocked() throws Exception {
        // Two rules on two resources, so the callback's single pass does not count against the
        // listener's; each name is in the Outer$Inner binary form.
        FlowRuleManager.loadRules(Arrays.asList(new FlowRule(Callback.class.getName()).setCount(1),
            new FlowRule(Listener.class.getName()).setCount(1)));
        Callback callback = new Callback();
        Listener listener = new Listener();
        AgentTestSupport.awaitWoven(Callback.class.getName());
        AgentTestSupport.awaitWoven(Listener.class.getName());

        // An empty NO_NEW_MSG result with zero offsets; the callback ignores its content, and only
        // the call itself is counted.
        PullResult result = new PullResult(PullStatus.NO_NEW_MSG, 0, 0, 0, Collections.<MessageExt>emptyList());
        callback.onSuccess(result);
        assertThrows(SentinelBlockException.class, () -> callback.onSuccess(result));

        List<MessageExt> messages = Collections.singletonList(new MessageExt());
        // Topic, broker name and queue id 0 describe where the messages came from.
        ConsumeConcurrentlyContext context = new ConsumeConcurrentlyContext(new MessageQueue("sentinel-topic", "broker", 0));
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, listener.consumeMessage(messages, context));
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, listener.consumeMessage(messages, context));
    }
}
