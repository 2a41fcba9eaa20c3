/*
 * Sends one record to a topic on an embedded Kafka 0.11 broker, then reads it back with a consumer
 * assigned to the partition, and checks the agent's digest log. The send must be a client span
 * with rpc.type 14 and code 200; the consumed record must be a server span with rpc.type 15 in the
 * same trace. A send whose value the String serializer cannot take must throw and leave a span
 * with code 500.
 */
package com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.test.EmbeddedKafka;

import java.util.Collections;
import java.util.Properties;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached (the producer plugin is on by default, the consumer plugin through
 * -Dpts.agent.kafka11.consumer.plugin.enabled=true), against an embedded ZooKeeper and Kafka 0.11 broker.
 */
class KafkaTracingTest {

    @Test
    void consumedRecordContinuesTheProducersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        EmbeddedKafka kafka = new EmbeddedKafka("127.0.0.1");

        // One Properties object serves both clients: the producer reads the serializers, the
        // consumer the deserializers.
        Properties client = new Properties();
        client.put("bootstrap.servers", kafka.getBootstrap());
        client.put("key.serializer", StringSerializer.class.getName());
        client.put("value.serializer", StringSerializer.class.getName());
        client.put("key.deserializer", StringDeserializer.class.getName());
        client.put("value.deserializer", StringDeserializer.class.getName());
        // The producer is typed Object so that an Integer value can be passed below and rejected
        // by the serializer.
        try (KafkaProducer<Object, Object> producer = new KafkaProducer<Object, Object>(client);
             KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(client)) {
            // get() waits for the broker's acknowledgement, so the send span has completed before
            // its digest is awaited.
            producer.send(new ProducerRecord<Object, Object>("orders", "o-7")).get();
            // The producer span is found by topic name, as rpc.api is just "orders".
            String sent = AgentTestSupport.awaitDigest("\"rpc.api\":\"orders\"");
            assertTrue(sent.contains("\"kind\":\"client\"") && sent.contains("\"rpc.type\":14") && sent.contains("\"rpc.result.code\":\"200\""), sent);

            TopicPartition partition = new TopicPartition("orders", 0);
            // Manual assignment needs no consumer group; seeking to the beginning makes the poll
            // read the record sent above.
            consumer.assign(Collections.singletonList(partition));
            consumer.seekToBeginning(Collections.singletonList(partition));
            consumer.poll(5000);
            // The regex keeps only the traceId value of the JSON line, so the consumer span can be
            // matched against it.
            String traceId = sent.replaceAll(".*\"traceId\":\"([^\"]+)\".*", "$1");
            // rpc.type 15 marks the consumer span; it must carry the producer's trace id, which
            // the record carried over.
            String received = AgentTestSupport.awaitDigest("\"rpc.type\":15");
            assertTrue(received.contains("\"traceId\":\"" + traceId + "\"") && received.contains("\"kind\":\"server\"")
                && received.contains("\"rpc.api\":\"orders\""), received);

            // a value the serializer cannot take fails inside send
            assertThrows(Exception.class, () -> producer.send(new ProducerRecord<Object, Object>("refused", 42)));
            // The failed send still leaves a span, named after the topic "refused", with code 500.
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.api\":\"refused\"").contains("\"rpc.result.code\":\"500\""));
        } finally {
            // In finally so the embedded broker stops even if an assertion fails.
            kafka.shutdown();
        }
    }
}
