package com.example.sentinel.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import kafka.server.KafkaServerStartable;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;

/**
 * Runs with the agent and -Dahas.sentinel.agent.plugin.mq.enabled=true against an embedded ZooKeeper
 * and Kafka broker: a poll is the resource "Topic: [t]" (and "Group: g"), and a blocked poll fails with
 * KafkaException("SentinelBlockException").
 */
class KafkaConsumerPluginTest {

    @Test
    void secondPollIsBlocked() throws Exception {
        File dir = Files.createTempDirectory("sentinel-kafka").toFile();
        ServerCnxnFactory zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 16);
        zookeeper.startup(new ZooKeeperServer(dir, dir, 2000));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties broker = new Properties();
        broker.put("zookeeper.connect", "127.0.0.1:" + zookeeper.getLocalPort());
        broker.put("listeners", "PLAINTEXT://127.0.0.1:" + port);
        broker.put("log.dirs", new File(dir, "kafka").getPath());
        broker.put("offsets.topic.replication.factor", "1");
        broker.put("group.initial.rebalance.delay.ms", "0");
        KafkaServerStartable kafka = KafkaServerStartable.fromProps(broker);
        kafka.startup();
        Properties client = new Properties();
        client.put("bootstrap.servers", "127.0.0.1:" + port);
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
        } finally {
            kafka.shutdown();
            zookeeper.shutdown();
        }
    }
}
