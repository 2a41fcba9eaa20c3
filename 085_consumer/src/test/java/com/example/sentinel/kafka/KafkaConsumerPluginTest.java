package com.example.sentinel.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.test.EmbeddedKafka;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

/**
 * Runs with the agent and -Dahas.sentinel.agent.plugin.mq.enabled=true against an embedded ZooKeeper
 * and Kafka broker: a poll is the resource "Topic: [t]" (and "Group: g"), and a blocked poll fails with
 * KafkaException("SentinelBlockException"); without topics or a pattern it is "Topic: []".
 */
class KafkaConsumerPluginTest {

    @Test
    void secondPollIsBlocked() throws Exception {
        EmbeddedKafka kafka = new EmbeddedKafka("127.0.0.1");
        Properties client = new Properties();
        client.put("bootstrap.servers", kafka.getBootstrap());
        client.put("group.id", "sentinel-group");
        client.put("auto.offset.reset", "earliest");
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(client, new StringSerializer(), new StringSerializer());
             KafkaConsumer<String, String> consumer = new KafkaConsumer<>(client, new StringDeserializer(), new StringDeserializer())) {
            producer.send(new ProducerRecord<>("sentinel-topic", "hello")).get();
            consumer.subscribe(Collections.singletonList("sentinel-topic"));
            AgentTestSupport.awaitWoven("org.apache.kafka.clients.consumer.KafkaConsumer");
            while (consumer.assignment().isEmpty()) {
                consumer.poll(Duration.ofMillis(100));
            }
            // the polls of the group join are counted too: let their second pass
            Thread.sleep(1000);
            FlowRuleManager.loadRules(Collections.singletonList(new FlowRule("Topic: [sentinel-topic]").setCount(1)));
            consumer.poll(Duration.ofMillis(100));
            KafkaException e = assertThrows(KafkaException.class, () -> consumer.poll(Duration.ofMillis(100)));
            assertEquals("SentinelBlockException", e.getMessage());

            // with neither topics nor a pattern (as a manual assignment leaves them before
            // kafka-clients 2.3) the resource is "Topic: []"
            try (KafkaConsumer<String, String> assigned = new KafkaConsumer<>(client, new StringDeserializer(), new StringDeserializer())) {
                assigned.assign(Collections.<TopicPartition>emptyList());
                FlowRuleManager.loadRules(Collections.singletonList(new FlowRule("Topic: []").setCount(0)));
                assertEquals("SentinelBlockException", assertThrows(KafkaException.class, () -> assigned.poll(Duration.ofMillis(100))).getMessage());
            }
        } finally {
            kafka.shutdown();
        }
    }
}
