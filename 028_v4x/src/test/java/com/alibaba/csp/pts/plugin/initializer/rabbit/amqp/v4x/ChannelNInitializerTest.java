/*
 * Checks that after basicConsume on a server-named queue, the consumer passed in carries that
 * queue's name as an attached String field. The connection is closed by try-with-resources, and
 * its channel is closed with it.
 */
package com.alibaba.csp.pts.plugin.initializer.rabbit.amqp.v4x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached and -Dpts.agent.rabbit.plugin.enabled=true: a consumer carries the
 * queue it consumes, where the RabbitMQ router and tracer read it.
 */
class ChannelNInitializerTest {

    @Test
    void consumerCarriesItsQueue() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setUsername("guest");
        factory.setPassword("guest");
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            // queueDeclare with no arguments lets the server choose the name, so the expected
            // value is known only at run time.
            String queue = channel.queueDeclare().getQueue();
            DefaultConsumer consumer = new DefaultConsumer(channel);
            // The field is read as soon as basicConsume returns; no message is needed for the
            // consumer to carry the queue.
            channel.basicConsume(queue, true, consumer);
            assertEquals(queue, PTSFieldAccessor.getFieldValue(consumer, String.class));
        }
    }
}
