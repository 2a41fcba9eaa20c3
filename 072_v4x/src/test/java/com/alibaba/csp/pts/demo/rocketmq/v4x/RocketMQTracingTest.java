/*
 * Checks that, with the agent attached, the Apache RocketMQ 4.x producer and push consumer are
 * traced against an embedded name server and broker. A message sent inside a span marked as test
 * traffic, and a normal one sent after it, are read from the first offset by a concurrent listener
 * that must see only the normal one. Three digest lines are then awaited: a client span for the
 * send, a server span in the same trace whose api ends in the removal marker, and a line counting
 * one removed message out of two with result code 200.
 */
package com.alibaba.csp.pts.demo.rocketmq.v4x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.test.EmbeddedRocketMQ;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * The listener is an application class (a package the agent weaves). Runs with the agent attached
 * against a name server and broker embedded in the test: a sent message is a client span, the
 * consumer continues its trace, and a test message is taken out of a batch mixed with normal ones.
 */
class RocketMQTracingTest {

    /**
     * The rocketmq.host system property overrides the loopback default for the embedded broker's
     * address.
     */
    private static final String HOST = System.getProperty("rocketmq.host", "127.0.0.1");

    @Test
    void testMessageIsSplitFromAMixedBatch() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        EmbeddedRocketMQ rocketmq = new EmbeddedRocketMQ(HOST, true);
        String namesrvAddr = rocketmq.getNamesrvAddr();
        // Because each run gets its own topic, reading from the first offset yields only this
        // run's two messages, and digest searches by topic stay unique.
        String topic = "pts_tracing_" + System.nanoTime();
        rocketmq.createTopic(topic);

        DefaultMQProducer producer = new DefaultMQProducer("pts-producer");
        producer.setNamesrvAddr(namesrvAddr);
        producer.start();
        Span span = AgentTestSupport.markTestTraffic();
        // The id is captured inside the marked span; each digest line asserted below must carry
        // it.
        String traceId = AgentTestSupport.currentTraceId();
        try {
            producer.send(new Message(topic, "tagA", "test".getBytes()));
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // This send happens after the marked span has ended, so the agent should treat it as
        // normal traffic.
        producer.send(new Message(topic, "tagA", "normal".getBytes()));

        CompletableFuture<List<String>> received = new CompletableFuture<List<String>>();
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("pts-consumer");
        consumer.setNamesrvAddr(namesrvAddr);
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        // Ten is above the two messages sent, so both can be delivered in one listener call and
        // form a mixed batch.
        consumer.setConsumeMessageBatchMaxSize(10);
        consumer.subscribe(topic, "*");
        // a class, not a lambda: the agent cannot weave hidden classes
        consumer.registerMessageListener(new MessageListenerConcurrently() {
            @Override
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> messages, ConsumeConcurrentlyContext context) {
                // Only the first completion counts, so the list from the first batch delivered is
                // the one the assertion checks.
                received.complete(messages.stream().map(m -> new String(m.getBody())).collect(Collectors.toList()));
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        });
        consumer.start();
        try {
            // The test message must already be gone when the listener runs, leaving exactly
            // [normal].
            assertEquals("[normal]", received.get(30, TimeUnit.SECONDS).toString());
        } finally {
            consumer.shutdown();
            producer.shutdown();
            rocketmq.shutdown();
        }
        // The send is found by an rpc.api of topic, a space and tag, for example pts_tracing_42
        // tagA, and must be a client span in the test trace.
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"" + topic + " tagA\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"client\""), line);
        // On the consumer side the api keeps the tag and appends <removed>, for example
        // pts_tracing_42 tagA<removed>.
        line = AgentTestSupport.awaitDigest("\"rpc.api\":\"" + topic + " tagA<removed>\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"server\""), line);
        // The split is recorded as 1 removed out of 2 in total, with result code 200.
        line = AgentTestSupport.awaitDigest("\"message.removed\":1");
        assertTrue(line.contains("\"message.total\":2") && line.contains("\"rpc.result.code\":\"200\""), line);
    }
}
