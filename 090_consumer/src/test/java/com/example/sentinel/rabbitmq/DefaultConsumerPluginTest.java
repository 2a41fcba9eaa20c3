/*
 * Drives a real RabbitMQ round trip. A QPS-1 rule is loaded for the queue name joined to the
 * consumer's class name, a consumer is attached to a throwaway queue, and two messages are
 * published through the default exchange. The delivered body and the exception the client reports
 * both land in one queue, so the test reads them in arrival order.
 */
package com.example.sentinel.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.impl.ForgivingExceptionHandler;
import com.taobao.csp.ahas.sentinel.api.SentinelBlockException;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent and -Dahas.sentinel.agent.plugin.mq.enabled=true against the machine's
 * RabbitMQ: a delivery is the resource "&lt;routing key&gt;:&lt;consumer class&gt;", and a blocked one
 * fails with SentinelBlockException, which the client hands to its exception handler. The consumer is
 * application code, so it sits outside the packages the agent never weaves (com.alibaba.csp.*).
 */
class DefaultConsumerPluginTest {

    private static final String QUEUE = "sentinel-rabbit-plugin-test";

    /**
     * Filled from the client's delivery thread, by Recorder with message bodies and by the
     * exception handler with errors; the test thread waits on it with a timeout.
     */
    private final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();

    @Test
    void secondDeliveryIsBlocked() throws Exception {
        // Recorder is an inner class, so getName yields its Outer$Recorder binary name; the first
        // part is the queue name because the messages are published with it as the routing key.
        FlowRuleManager.loadRules(Collections.singletonList(
            new FlowRule(QUEUE + ":" + Recorder.class.getName()).setCount(1)));
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(System.getProperty("rabbitmq.host", "127.0.0.1"));
        factory.setExceptionHandler(new ForgivingExceptionHandler() {
            @Override
            public void handleConsumerException(Channel channel, Throwable exception, Consumer consumer,
                                                String consumerTag, String methodName) {
                seen.add(exception);
            }
        });
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            // Non-durable, exclusive to this connection and auto-deleted, so the queue is not left
            // on the broker after the test.
            channel.queueDeclare(QUEUE, false, true, true, null);
            channel.basicConsume(QUEUE, true, new Recorder(channel));
            AgentTestSupport.awaitWoven(Recorder.class.getName());
            channel.basicPublish("", QUEUE, null, "first".getBytes("UTF-8"));
            // poll returns null if nothing arrives within 10 s, which fails the comparison.
            assertEquals("first", seen.poll(10, TimeUnit.SECONDS));
            channel.basicPublish("", QUEUE, null, "second".getBytes("UTF-8"));
            // Published right after the first, within the same second, so this delivery exceeds
            // the count of 1 and the handler gets an exception instead of a body.
            assertTrue(seen.poll(10, TimeUnit.SECONDS) instanceof SentinelBlockException);
        }
    }

    class Recorder extends DefaultConsumer {

        Recorder(Channel channel) {
            super(channel);
        }

        @Override
        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
            seen.add(new String(body));
        }
    }
}
