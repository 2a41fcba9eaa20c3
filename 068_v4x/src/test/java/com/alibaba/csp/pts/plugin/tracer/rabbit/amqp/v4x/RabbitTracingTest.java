/*
 * Publishes a message to a server-named queue on a RabbitMQ broker and consumes it with auto-ack,
 * then checks the agent's digest log. The publish, made inside marked test traffic, must be a
 * client span of that trace. The delivery must be a server span of the same trace, named after the
 * queue, carrying the test flag and code 200.
 */
package com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against the RabbitMQ broker on 127.0.0.1: a published message is a
 * client span, its delivery a server span of the same trace named after the queue.
 */
class RabbitTracingTest {

    @Test
    void consumedMessageContinuesThePublishersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        ConnectionFactory factory = new ConnectionFactory();
        // The host can be overridden with -Drabbit.host; the default is the local broker.
        factory.setHost(System.getProperty("rabbit.host", "127.0.0.1"));
        Connection connection = factory.newConnection();
        Channel channel = connection.createChannel();
        // A server-named queue keeps runs from sharing messages.
        String queue = channel.queueDeclare().getQueue();
        CompletableFuture<String> received = new CompletableFuture<String>();
        // Auto-ack is on, so the delivery needs no explicit acknowledgement; the callback just
        // hands the body to the future.
        channel.basicConsume(queue, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                received.complete(new String(body));
            }
        });
        // The consumer is registered before the test traffic starts, so only the publish runs
        // inside the test span.
        Span span = AgentTestSupport.markTestTraffic();
        String traceId = AgentTestSupport.currentTraceId();
        try {
            // The default exchange "" routes by queue name, so the message goes straight to the
            // declared queue.
            channel.basicPublish("", queue, null, "hello".getBytes());
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // Waits for the delivery so the consumer span exists before the log is searched.
        assertEquals("hello", received.get(10, TimeUnit.SECONDS));
        connection.close();
        // The publish span's rpc.api has a space before the queue name; the server span's has
        // none, so the two searches find different lines.
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\" " + queue + "\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"client\""), line);
        line = AgentTestSupport.awaitDigest("\"rpc.api\":\"" + queue + "\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"server\""), line);
        // The test flag "1" must travel with the message to the consumer's span.
        assertTrue(line.contains("\"test\":\"1\"") && line.contains("\"rpc.result.code\":\"200\""), line);
    }
}
