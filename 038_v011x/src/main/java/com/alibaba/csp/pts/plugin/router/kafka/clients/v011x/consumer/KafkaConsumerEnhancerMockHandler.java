/*
 * Runs after each intercepted poll and removes redirect-tagged test records from the result,
 * handing each one to a mock provider instead of leaving it for the application to consume.
 * afterAdvice pulls the partition-to-records map out of the returned ConsumerRecords through
 * KafkaMockAdaptor. processMessageMock filters one partition's list using the consumer mock rule
 * for its topic, and consumeMockQuietly builds a ServerMockRequest for each removed record. Normal
 * records, and all records of topics without a rule, pass through unchanged.
 */
package com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.consumer;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.holder.KafkaConfigHolder;
import com.alibaba.csp.pts.model.config.mock.rule.KafkaConsumerMockRule;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.plugin.common.mock.MockProviderFactory;
import com.alibaba.csp.pts.plugin.common.mock.MockResponseEmptyHandler;
import com.alibaba.csp.pts.plugin.common.mock.provider.MockProvider;
import com.alibaba.csp.pts.plugin.common.mock.provider.ServerMockRequest;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.util.concurrent.limiter.IntervalRateLimiter;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class KafkaConsumerEnhancerMockHandler implements EnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaConsumerEnhancerMockHandler.class);

    /**
     * Throttles only the error logging in afterAdvice; consumeMockQuietly logs every failure
     * without it.
     */
    private IntervalRateLimiter rateLimiter = new IntervalRateLimiter(60);

    @Override
    public boolean accept(InvokeEvent event) {
        // Every intercepted call is accepted; the filtering happens per record in afterAdvice.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        try {
            // Null covers both a null return and an empty batch, so in either case there is
            // nothing to filter.
            Map<TopicPartition, List<ConsumerRecord>> records = KafkaMockAdaptor.getRecords(returnValue);
            if (records == null) {
                return;
            }
            Iterator<Map.Entry<TopicPartition, List<ConsumerRecord>>> iterator = records.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<TopicPartition, List<ConsumerRecord>> entry = iterator.next();
                List<ConsumerRecord> newRecords = processMessageMock(event, entry.getKey().topic(), entry.getValue());
                // Putting a key that is already present only replaces that entry's value, so the
                // entry-set iteration keeps going. A partition whose list needed no change gets
                // back the same list instance.
                records.put(entry.getKey(), newRecords);
            }
        } catch (Exception e) {
            // Any failure, including the cast in getRecords when poll returned something else,
            // leaves the remaining partitions unprocessed.
            if (rateLimiter.tryAcquire()) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    private List<ConsumerRecord> processMessageMock(InvokeEvent event, String topic, List<ConsumerRecord> records) {
        if (records == null || records.isEmpty()) {
            return records;
        }

        // 有消费mock规则时，只处理带redirect标的消费请求，非redirect标的正常消费请求不处理

        KafkaConfigHolder configHolder = MockConfigManager.getKafkaConfigHolder();
        KafkaConsumerMockRule mockRule = configHolder.getConsumerMockRule(topic);

        if (mockRule == null) {
            // 没有消费mock规则，原样返回
            return records;
        }

        // 这里，如果没有redirect标的请求，直接返回
        if (!KafkaMockAdaptor.hasTestRecord(records, TestBagEnum.REDIRECT)) {
            return records;
        }

        // Copying leaves the incoming list untouched. For example, [A, B(redirect), C] becomes [A,
        // C], and B is sent to the mock provider.
        List<ConsumerRecord> newRecords = new ArrayList<>(records);
        Iterator<ConsumerRecord> iterator = newRecords.iterator();
        while (iterator.hasNext()) {
            ConsumerRecord record = iterator.next();
            if (!KafkaMockAdaptor.isTestRecord(record, TestBagEnum.REDIRECT)) {
                // 正常流量请求保留
                continue;
            }
            // The record is removed before mocking, so it is dropped from the result even if
            // consumeMockQuietly fails.
            iterator.remove();
            consumeMockQuietly(event, record, mockRule);
        }
        return newRecords;
    }

    private void consumeMockQuietly(InvokeEvent event, ConsumerRecord record, KafkaConsumerMockRule mockRule) {
        try {
            MockProvider mockProvider = MockProviderFactory.getInstance().get(mockRule);
            Map<String, String> tracingHeaders = KafkaMockAdaptor.getTracingHeaders(record);
            String rpcApi = KafkaMockAdaptor.getRpcApi(record);
            ServerMockRequest request = new ServerMockRequest(event,
                    RpcTypes.KAFKA_CONSUMER,
                    rpcApi,
                    mockRule,
                    tracingHeaders);
            mockProvider.mock(request, MockResponseEmptyHandler.INSTANCE);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }
}
