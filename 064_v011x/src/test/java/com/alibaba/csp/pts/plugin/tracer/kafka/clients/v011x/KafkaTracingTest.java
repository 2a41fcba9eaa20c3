package com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import kafka.server.KafkaServerStartable;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached (the producer plugin is on by default, the consumer plugin through
 * -Dpts.agent.kafka11.consumer.plugin.enabled=true), against an embedded ZooKeeper and Kafka 0.11 broker.
 */
class KafkaTracingTest {

    @Test
    void consumedRecordContinuesTheProducersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        File dir = Files.createTempDirectory("pts-kafka").toFile();
        NIOServerCnxnFactory zk = new NIOServerCnxnFactory();
        zk.configure(new InetSocketAddress("127.0.0.1", 0), 10);
        zk.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties broker = new Properties();
        broker.put("zookeeper.connect", "127.0.0.1:" + zk.getLocalPort());
        broker.put("listeners", "PLAINTEXT://127.0.0.1:" + port);
        broker.put("log.dirs", new File(dir, "kafka").getPath());
        broker.put("offsets.topic.replication.factor", "1");
        KafkaServerStartable kafka = KafkaServerStartable.fromProps(broker);
        kafka.startup();

        Properties client = new Properties();
        client.put("bootstrap.servers", "127.0.0.1:" + port);
        client.put("key.serializer", StringSerializer.class.getName());
        client.put("value.serializer", StringSerializer.class.getName());
        client.put("key.deserializer", StringDeserializer.class.getName());
        client.put("value.deserializer", StringDeserializer.class.getName());
        try (KafkaProducer<Object, Object> producer = new KafkaProducer<Object, Object>(client);
             KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(client)) {
            producer.send(new ProducerRecord<Object, Object>("orders", "o-7")).get();
            String sent = AgentTestSupport.awaitDigest("\"rpc.api\":\"orders\"");
            assertTrue(sent.contains("\"kind\":\"client\"") && sent.contains("\"rpc.type\":14") && sent.contains("\"rpc.result.code\":\"200\""), sent);

            TopicPartition partition = new TopicPartition("orders", 0);
            consumer.assign(Collections.singletonList(partition));
            consumer.seekToBeginning(Collections.singletonList(partition));
            consumer.poll(5000);
            String traceId = sent.replaceAll(".*\"traceId\":\"([^\"]+)\".*", "$1");
            String received = AgentTestSupport.awaitDigest("\"rpc.type\":15");
            assertTrue(received.contains("\"traceId\":\"" + traceId + "\"") && received.contains("\"kind\":\"server\"")
                && received.contains("\"rpc.api\":\"orders\""), received);

            // a value the serializer cannot take fails inside send
            assertThrows(Exception.class, () -> producer.send(new ProducerRecord<Object, Object>("refused", 42)));
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.api\":\"refused\"").contains("\"rpc.result.code\":\"500\""));
        } finally {
            kafka.shutdown();
            zk.shutdown();
        }
    }
}
