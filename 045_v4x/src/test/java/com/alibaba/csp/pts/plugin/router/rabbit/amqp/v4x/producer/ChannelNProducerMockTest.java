/*
 * Checks the RabbitMQ producer mock: a load-test publish to amq.direct with the queue name as
 * routing key is answered by the mock and never stored, while a normal publish is stored. The
 * queue is declared, purged and bound so that any publish that reaches the broker lands in it. The
 * test then reads the queue with basicGet and expects exactly the normal message.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against RabbitMQ on 127.0.0.1:5672: a load-test publish with a
 * producer mock rule is answered by the mock and never reaches the broker; normal ones do.
 */
class ChannelNProducerMockTest {

    private static final String QUEUE = "pts-router-producer-mock";

    @Test
    void testTrafficPublishIsMocked() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true},\"mock\":{\"rabbitMQProducer\":[{\"exchange\":\"amq.direct\","
            + "\"routingKey\":\"" + QUEUE + "\",\"returnValueRule\":{\"type\":1,\"returnBody\":\"\"}}]}}");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            channel.queueDeclare(QUEUE, false, false, true, null);
            channel.queuePurge(QUEUE);
            // Binds the queue to amq.direct under its own name, matching the rule's exchange and
            // routingKey, so both publishes target this queue.
            channel.queueBind(QUEUE, "amq.direct", QUEUE);
            Span span = AgentTestSupport.markTestTraffic();
            try {
                channel.basicPublish("amq.direct", QUEUE, null, "test".getBytes(StandardCharsets.UTF_8));
            } finally {
                AgentTestSupport.endTestTraffic(span);
            }
            channel.basicPublish("amq.direct", QUEUE, null, "normal".getBytes(StandardCharsets.UTF_8));
            channel.basicQos(1);
            GetResponse response = null;
            // Polls up to 50 times, sleeping 20 ms only after an empty get, so the loop stops as
            // soon as a message is fetched.
            for (int i = 0; i < 50 && response == null; i++) {
                response = channel.basicGet(QUEUE, true);
                Thread.sleep(response == null ? 20 : 0);
            }
            // The test publish came first, so had it reached the broker it would be fetched first;
            // getting "normal" here shows it did not.
            assertEquals("normal", new String(response.getBody(), StandardCharsets.UTF_8));
            // A second get returns null when the queue is empty, showing no other message was
            // stored.
            assertNull(channel.basicGet(QUEUE, true), "the mocked message never reached the broker");
        }
    }
}
