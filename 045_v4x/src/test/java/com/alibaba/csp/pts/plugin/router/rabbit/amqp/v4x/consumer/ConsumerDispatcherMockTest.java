/*
 * Checks the RabbitMQ consumer mock: a load-test message on a queue with a consumer rule is taken
 * before it reaches the application's consumer. The load-test mark here is the X-PTS-Test message
 * header rather than a traffic window, so both messages are published by the same plain code. The
 * test publishes a marked and an unmarked message, polls until the unmarked one arrives, and
 * checks that the consumer saw only that one and that the queue is empty.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached against RabbitMQ on 127.0.0.1:5672: a load-test message (header
 * X-PTS-Test) delivered to a queue with a consumer mock rule is taken by the mock, the
 * application's consumer gets only the normal one.
 */
class ConsumerDispatcherMockTest {

    private static final String QUEUE = "pts-router-consumer-mock";

    @Test
    void testTrafficDeliveryIsConsumedByTheMock() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true},\"mock\":{\"rabbitMQConsumer\":[{\"queue\":\"" + QUEUE + "\","
            + "\"returnValueRule\":{\"type\":1,\"returnBody\":\"\"}}]}}");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            // Non-durable, non-exclusive, auto-delete queue; the purge drops messages left from an
            // earlier run so they cannot show up in received.
            channel.queueDeclare(QUEUE, false, false, true, null);
            channel.queuePurge(QUEUE);
            // Copy-on-write list because deliveries are added on the client's dispatch thread
            // while the test thread reads it.
            List<String> received = new CopyOnWriteArrayList<String>();
            // autoAck true: deliveries count as acknowledged on dispatch, so nothing stays unacked
            // in the queue.
            channel.basicConsume(QUEUE, true, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                    received.add(new String(body, StandardCharsets.UTF_8));
                }
            });
            AMQP.BasicProperties test = new AMQP.BasicProperties.Builder()
                .headers(Collections.<String, Object>singletonMap("X-PTS-Test", "1")).build();
            channel.basicPublish("", QUEUE, test, "test".getBytes(StandardCharsets.UTF_8));
            channel.basicPublish("", QUEUE, null, "normal".getBytes(StandardCharsets.UTF_8));
            // Polls at most 100 times at 20 ms, about two seconds, for the normal message.
            for (int i = 0; i < 100 && !received.contains("normal"); i++) {
                Thread.sleep(20);
            }
            // The extra 100 ms gives a late delivery of the test message time to show up before
            // the list is checked.
            Thread.sleep(100);
            assertEquals("[normal]", received.toString());
            // Zero messages left also shows the test message was taken off the queue rather than
            // left behind.
            assertEquals(0, channel.messageCount(QUEUE));
        }
    }
}
