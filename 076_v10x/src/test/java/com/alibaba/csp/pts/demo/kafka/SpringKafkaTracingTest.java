/*
 * Checks that Spring Kafka listeners are traced against an embedded ZooKeeper and Kafka broker.
 * The first test sends a test record, whose headers carry a marked span's context, and a normal
 * record. A batch listener in a message listener container must then receive only the normal
 * value, and the digest must show the removed record in the sender's trace and a server line
 * counting one removed record out of two. The second test calls a record listener directly with a
 * record carrying the same kind of headers, and expects a server span in the sender's trace.
 */
package com.alibaba.csp.pts.demo.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.test.EmbeddedKafka;
import com.alibaba.csp.pts.tracer.TracerFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.BatchMessageListener;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.config.ContainerProperties;

import pts.shade.io.opentracing.Span;

/**
 * The listener is an application class (a package the agent weaves). Runs with the agent attached
 * against an embedded ZooKeeper and Kafka 1.0 broker: a Spring Kafka batch listener gets a batch mixed
 * from a test record (sent with the trace of a load-test request) and a normal one without the test
 * record, which is recorded as removed in the sender's trace. A record listener, called as the
 * container calls it, is a server span of the sender's trace.
 */
class SpringKafkaTracingTest {

    @Test
    void testRecordIsSplitFromAMixedBatch() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        // The kafka.host system property overrides the loopback default for the embedded broker.
        String host = System.getProperty("kafka.host", "127.0.0.1");
        EmbeddedKafka kafka = new EmbeddedKafka(host);

        // A single map serves both the producer and the consumer factory; each client uses only
        // the keys that apply to it.
        Map<String, Object> client = new HashMap<String, Object>();
        client.put("bootstrap.servers", kafka.getBootstrap());
        client.put("key.serializer", StringSerializer.class.getName());
        client.put("value.serializer", StringSerializer.class.getName());
        client.put("key.deserializer", StringDeserializer.class.getName());
        client.put("value.deserializer", StringDeserializer.class.getName());
        client.put("group.id", "pts");
        // The container joins after both records are written, so earliest is needed for it to read
        // them from the start.
        client.put("auto.offset.reset", "earliest");
        // A unique topic keeps old records out of the batch and makes the digest lookups by topic
        // specific to this run.
        String topic = "orders" + System.nanoTime();
        String traceId;
        try (KafkaProducer<String, String> producer = new KafkaProducer<String, String>(client)) {
            ProducerRecord<String, String> test = new ProducerRecord<String, String>(topic, "test");
            Span span = AgentTestSupport.markTestTraffic();
            traceId = AgentTestSupport.currentTraceId();
            // Only the test record gets the span's headers; they are how the agent tells it apart
            // from the normal record.
            for (Map.Entry<String, String> header : TracerFactory.getTracer().injectIntoHeaders(span.context()).entrySet()) {
                test.headers().add(header.getKey(), header.getValue().getBytes(StandardCharsets.UTF_8));
            }
            // The span is ended before sending, so the trace reaches the consumer side only
            // through the record headers.
            AgentTestSupport.endTestTraffic(span);
            // get blocks until the broker acknowledges the record, so both records are stored
            // before the container starts polling.
            producer.send(test).get();
            producer.send(new ProducerRecord<String, String>(topic, "normal")).get();
        }

        CompletableFuture<List<String>> received = new CompletableFuture<List<String>>();
        ContainerProperties properties = new ContainerProperties(topic);
        properties.setMessageListener(new BatchMessageListener<String, String>() {
            @Override
            public void onMessage(List<ConsumerRecord<String, String>> records) {
                // The first batch completes the future; later batches are ignored.
                received.complete(records.stream().map(ConsumerRecord::value).collect(Collectors.toList()));
            }
        });
        KafkaMessageListenerContainer<String, String> container = new KafkaMessageListenerContainer<String, String>(
            new DefaultKafkaConsumerFactory<String, String>(client), properties);
        container.start();
        try {
            // [normal] shows the test record was taken out of the batch before the listener saw
            // it.
            assertEquals("[normal]", received.get(30, TimeUnit.SECONDS).toString());
        } finally {
            container.stop();
            kafka.shutdown();
        }
        // The removed record is logged under topic<removed> and carries the sender's trace id and
        // the test flag "1".
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"" + topic + "<removed>\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"test\":\"1\""), line);
        // The split itself appears as a server line with message.removed 1 out of message.total 2.
        line = AgentTestSupport.awaitDigest("\"message.removed\":1");
        assertTrue(line.contains("\"message.total\":2") && line.contains("\"kind\":\"server\""), line);
    }

    @Test
    void recordListenerContinuesTheSendersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        String topic = "payments" + System.nanoTime();
        // The record is built by hand with partition 0, offset 0 and a null key; no broker is
        // involved in this test.
        ConsumerRecord<String, String> record = new ConsumerRecord<String, String>(topic, 0, 0L, null, "test");
        Span span = AgentTestSupport.markTestTraffic();
        String traceId = AgentTestSupport.currentTraceId();
        for (Map.Entry<String, String> header : TracerFactory.getTracer().injectIntoHeaders(span.context()).entrySet()) {
            record.headers().add(header.getKey(), header.getValue().getBytes(StandardCharsets.UTF_8));
        }
        AgentTestSupport.endTestTraffic(span);
        CompletableFuture<String> received = new CompletableFuture<String>();
        // An anonymous class, being an application class, can be woven by the agent; it is invoked
        // the way the container would invoke it.
        new MessageListener<String, String>() {
            @Override
            public void onMessage(ConsumerRecord<String, String> data) {
                received.complete(data.value());
            }
        }.onMessage(record);
        assertEquals("test", received.get());
        // The server span's rpc.api is just the topic name.
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"" + topic + "\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"server\""), line);
        assertTrue(line.contains("\"rpc.result.code\":\"200\"") && line.contains("\"test\":\"1\""), line);
    }
}
