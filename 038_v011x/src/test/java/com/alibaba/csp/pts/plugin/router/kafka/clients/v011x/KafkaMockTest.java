/*
 * Runs a KafkaProducer against an embedded broker started once for the class, with a producer mock
 * rule on pts_orders and a consumer mock rule on pts_events. Inside a test-traffic span, two sends
 * to pts_orders are answered by the mock: the future's offset is -1 and the callback sees the
 * topic. Outside the span the test sends one normal record to pts_orders, and to pts_events one
 * record carrying header X-PTS-Test plus one normal record. It then reads both topics back with
 * consume. Each topic holds only its normal record, which shows the mocked sends never reached the
 * broker and the marked record was taken by the consumer mock.
 */
package com.alibaba.csp.pts.plugin.router.kafka.clients.v011x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.test.EmbeddedKafka;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against an embedded Kafka 0.11 broker: a load-test send with a
 * producer mock rule completes its Future and Callback without reaching the broker, and load-test
 * records (header X-PTS-Test) of a topic with a consumer mock rule are taken by the mock.
 */
class KafkaMockTest {

    /**
     * Shared by every test in the class; started in startBroker and shut down after the last test.
     */
    private static EmbeddedKafka broker;
    private static String bootstrap;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = new EmbeddedKafka("127.0.0.1");
        // Read once and reused by the producer and by every consumer that consume creates.
        bootstrap = broker.getBootstrap();
    }

    @AfterAll
    static void stopBroker() {
        broker.shutdown();
    }

    @Test
    void testTrafficIsAnsweredByTheMocks() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true},\"mock\":{"
            + "\"kafkaProducer\":[{\"topic\":\"pts_orders\",\"returnValueRule\":{\"type\":1,\"returnBody\":\"\"}}],"
            + "\"kafkaConsumer\":[{\"topic\":\"pts_events\",\"returnValueRule\":{\"type\":1,\"returnBody\":\"\"}}]}}");
        Properties properties = new Properties();
        properties.put("bootstrap.servers", bootstrap);
        KafkaProducer<String, String> producer = new KafkaProducer<String, String>(properties, new StringSerializer(), new StringSerializer());
        // Completed from the send callback, so the test can wait on it with a timeout instead of
        // blocking forever if the callback never runs.
        CompletableFuture<RecordMetadata> callback = new CompletableFuture<RecordMetadata>();
        Span span = AgentTestSupport.markTestTraffic();
        try {
            // -1 is the offset the producer mock puts into the metadata; a record the broker
            // actually stored would have a non-negative offset.
            assertEquals(-1L, producer.send(new ProducerRecord<String, String>("pts_orders", "test")).get(5, TimeUnit.SECONDS).offset());
            producer.send(new ProducerRecord<String, String>("pts_orders", "test"), (metadata, e) -> callback.complete(metadata));
            assertEquals("pts_orders", callback.get(5, TimeUnit.SECONDS).topic());
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // Outside the span, so this send reaches the broker; get waits until it is stored.
        producer.send(new ProducerRecord<String, String>("pts_orders", "normal")).get(10, TimeUnit.SECONDS);
        // Sent outside the span, so the send is not mocked; the X-PTS-Test header marks the record
        // as load-test data, which the pts_events consumer rule then takes.
        producer.send(new ProducerRecord<String, String>("pts_events", null, null, "test",
            Collections.singletonList(new RecordHeader("X-PTS-Test", "1".getBytes(StandardCharsets.UTF_8))))).get(10, TimeUnit.SECONDS);
        producer.send(new ProducerRecord<String, String>("pts_events", "normal")).get(10, TimeUnit.SECONDS);
        producer.close();

        // Each topic is expected to hold exactly one record; any extra record is picked up by the
        // final poll in consume and breaks the [normal] match.
        assertEquals("[normal]", consume("pts_orders", 1).toString(), "the mocked sends never reached the broker");
        assertEquals("[normal]", consume("pts_events", 1).toString(), "the load-test record went to the mock");
    }

    /**
     * Reads a topic from its start, using a group of its own (pts-<topic>) and auto.offset.reset
     * earliest. It polls in 100 ms steps until expected values arrive or 15 seconds pass. One more
     * 300 ms poll then collects any records past expected, so a stray extra record shows up in the
     * result. Values come back in arrival order; on timeout the list is shorter than expected.
     */
    private static List<String> consume(String topic, int expected) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", bootstrap);
        properties.put("group.id", "pts-" + topic);
        properties.put("auto.offset.reset", "earliest");
        List<String> values = new ArrayList<String>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(properties, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(topic));
            long deadline = System.currentTimeMillis() + 15000;
            while (values.size() < expected && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(100)) {
                    values.add(record.value());
                }
            }
            for (ConsumerRecord<String, String> record : consumer.poll(300)) {
                values.add(record.value());
            }
        }
        return values;
    }
}
