/*
 * Checks that Spring AMQP messaging is traced against a RabbitMQ broker. The first test sends a
 * test message inside a marked span, then a normal one, through a BatchingRabbitTemplate to a
 * fresh queue. A batch-enabled listener container must then deliver only the normal message, and
 * the digest must show the send as a client span, the removed message under the sender's trace,
 * and a count of one removed message. The second test calls a channel-aware listener directly with
 * a message that carries the span's headers and a consumer queue, and expects a server span named
 * after that queue.
 */
package com.alibaba.csp.pts.demo.spring.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.rabbitmq.client.Channel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AnonymousQueue;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.batch.SimpleBatchingStrategy;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.BatchingRabbitTemplate;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareBatchMessageListener;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import pts.shade.io.opentracing.Span;

/**
 * The listener is an application class (a package the agent weaves). Runs with the agent attached against the RabbitMQ broker on 127.0.0.1: messages sent through a
 * BatchingRabbitTemplate carry the trace; a batch listener gets a mixed batch without its test message,
 * which is recorded as removed in the sender's trace. A single-message listener, called as the
 * container calls it, is a server span of the sender's trace named after its queue.
 */
class SpringRabbitTracingTest {

    @Test
    void testMessageIsSplitFromAMixedBatch() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        // The rabbit.host system property overrides the loopback default.
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory(System.getProperty("rabbit.host", "127.0.0.1"));
        // declareQueue returns the name of the new queue, which serves as the routing key, the
        // listener's queue and the digest lookup key.
        String queue = new RabbitAdmin(connectionFactory).declareQueue(new AnonymousQueue());
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        // The first argument is the batch size; with 1, each message is handed on as soon as it is
        // added instead of waiting for the 1000 ms timeout.
        BatchingRabbitTemplate template = new BatchingRabbitTemplate(connectionFactory,
            new SimpleBatchingStrategy(1, 10000, 1000), scheduler);
        Span span = AgentTestSupport.markTestTraffic();
        String traceId = AgentTestSupport.currentTraceId();
        try {
            // An empty exchange name sends through the default exchange, which routes by queue
            // name.
            template.convertAndSend("", queue, "test");
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // This send comes after the marked span has ended, so it is the normal message the
        // listener should keep.
        template.convertAndSend("", queue, "normal");

        CompletableFuture<List<String>> received = new CompletableFuture<List<String>>();
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(connectionFactory);
        container.setQueueNames(queue);
        // With consumer batching on, the container passes up to 10 messages per call as a list to
        // onMessageBatch.
        container.setConsumerBatchEnabled(true);
        container.setBatchSize(10);
        container.setMessageListener(new ChannelAwareBatchMessageListener() {
            @Override
            public void onMessageBatch(List<Message> messages, Channel channel) {
                received.complete(messages.stream().map(m -> new String(m.getBody())).collect(Collectors.toList()));
            }
        });
        container.start();
        try {
            // A single element shows the test message was dropped from the batch.
            assertEquals(1, received.get(10, TimeUnit.SECONDS).size());
            assertEquals("normal", received.get().get(0));
        } finally {
            container.stop();
            scheduler.shutdown();
            connectionFactory.destroy();
        }
        // The client rpc.api is the exchange, a space and the routing key; with the empty default
        // exchange this leaves a leading space, as in " amq.gen-abc".
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\" " + queue + "\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"client\""), line);
        // The removed message is logged as queue<removed> with the sender's trace and the test
        // flag.
        line = AgentTestSupport.awaitDigest("\"rpc.api\":\"" + queue + "<removed>\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"test\":\"1\""), line);
        // The removed count is accepted either as the number 1 or as the string "1".
        line = AgentTestSupport.awaitDigest("\"rpc.api\":\"" + queue + "\"");
        assertTrue(line.contains("\"message.removed\":1") || line.contains("\"message.removed\":\"1\""), line);
    }

    @Test
    void messageListenerContinuesTheSendersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        String queue = "payments" + System.nanoTime();
        MessageProperties properties = new MessageProperties();
        // The consumer queue set here is the name the server span is expected to take.
        properties.setConsumerQueue(queue);
        Span span = AgentTestSupport.markTestTraffic();
        String traceId = AgentTestSupport.currentTraceId();
        // Header values from the span context go into the message properties, which is where a
        // consumer would find them.
        for (Map.Entry<String, String> header : TracerFactory.getTracer().injectIntoHeaders(span.context()).entrySet()) {
            properties.setHeader(header.getKey(), header.getValue());
        }
        AgentTestSupport.endTestTraffic(span);
        CompletableFuture<String> received = new CompletableFuture<String>();
        new ChannelAwareMessageListener() {
            @Override
            public void onMessage(Message message, Channel channel) {
                received.complete(new String(message.getBody()));
            }
        }.onMessage(new Message("test".getBytes(), properties), null);
        assertEquals("test", received.get());
        // The server span's rpc.api is the queue name alone, with no leading space.
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"" + queue + "\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"server\""), line);
        assertTrue(line.contains("\"rpc.result.code\":\"200\"") && line.contains("\"test\":\"1\""), line);
    }
}
