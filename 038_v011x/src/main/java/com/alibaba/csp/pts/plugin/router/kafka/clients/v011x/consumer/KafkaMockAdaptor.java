/*
 * Static helpers that read Kafka consumer records for the mock handler. They reach the
 * per-partition record map inside a ConsumerRecords, detect test records by their X-PTS-Test
 * header, and extract the tracing headers and API name for a mock request.
 */
package com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.consumer;

import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.Tracer;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsTracerConstants;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;

public class KafkaMockAdaptor {

    protected static Map<TopicPartition, List<ConsumerRecord>> getRecords(Object returnValue) {
        if (returnValue == null) {
            return null;
        }

        // Any other return type throws ClassCastException here, which the handler's catch absorbs.
        ConsumerRecords container = (ConsumerRecords) returnValue;
        if (container.isEmpty()) {
            return null;
        }

        // The map is read reflectively from the container's records field. afterAdvice puts
        // filtered lists back into this same map rather than building a new ConsumerRecords.
        Map<TopicPartition, List<ConsumerRecord>> records = (Map<TopicPartition, List<ConsumerRecord>>) ReflectUtil.getFieldValueQuietly(
                container, "records");
        return records;
    }

    protected static boolean hasTestRecord(List<ConsumerRecord> records, TestBagEnum testBag) {
        if (records == null || records.isEmpty()) {
            return false;
        }

        for (ConsumerRecord record : records) {
            if (isTestRecord(record, testBag)) {
                return true;
            }
        }
        return false;
    }

    protected static boolean isTestRecord(ConsumerRecord record, TestBagEnum testBag) {
        // Only the last X-PTS-Test header counts, and a record without one is never a test record.
        // Its bytes are decoded with DEFAULT_CHARSET and compared to the bag's value.
        Header header = record.headers().lastHeader("X-PTS-Test");
        if (header == null) {
            return false;
        }
        String value = new String(header.value(), PtsTracerConstants.DEFAULT_CHARSET);
        return testBag.getValue().equals(value);
    }

    protected static Map<String, String> getTracingHeaders(ConsumerRecord record) {
        Map<String, String> tracingHeaders = new HashMap<>(5);
        for (Header header : record.headers()) {
            if (TracerFactory.getTracer().isTracingHeader(header.key())) {
                // Only headers the current tracer recognises are kept, decoded as UTF-8; a
                // repeated key keeps its last value.
                tracingHeaders.put(header.key(), new String(header.value(), Tracer.CHARSET_UTF8));
            }
        }
        return tracingHeaders;
    }

    protected static String getRpcApi(ConsumerRecord record) {
        return record.topic();
    }

}
