/*
 * Handles a mock decision for a producer send. It reads the intercepted call's arguments and
 * builds RecordMetadata for the record's topic and partition. It then hands that metadata to the
 * Callback if one was passed, and has the intercepted method return a completed future of it. For
 * a mocked error it rethrows the given Throwable from the intercepted method instead.
 */
package com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.producer;

import com.alibaba.csp.pts.plugin.common.mock.MockResponseHandler;
import com.alibaba.csp.pts.plugin.common.mock.provider.MockRequest;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * Answers a mocked send with a completed Future of the record's metadata (offset -1, nothing was
 * written) and completes the caller's Callback with it.
 */
class ProducerMockResponseHandler implements MockResponseHandler {

    @Override
    public void returnImmediately(MockRequest request, Object value) throws InterruptProcessException {
        Object[] args = request.getInvokeEvent().getMethodArgs();
        // The first argument of send is always the ProducerRecord, with or without a callback.
        ProducerRecord record = (ProducerRecord) args[0];
        // A record without an explicit partition is reported as partition 0.
        int partition = record.partition() == null ? 0 : record.partition();
        // Offset -1 with the current time as timestamp means the metadata points at no record on
        // the broker; the null checksum and -1 sizes fill the remaining constructor slots.
        RecordMetadata metadata = new RecordMetadata(new TopicPartition(record.topic(), partition), -1L, 0L,
                System.currentTimeMillis(), (Long) null, -1, -1);
        // send(record) has one argument and send(record, callback) two; a null callback fails the
        // instanceof check and is skipped.
        if (args.length > 1 && args[1] instanceof Callback) {
            ((Callback) args[1]).onCompletion(metadata, null);
        }
        // The callback has already run when the completed future is handed back as the result of
        // send, so both see the same metadata with offset -1.
        InterruptProcessException.throwReturnImmediately(CompletableFuture.completedFuture(metadata));
    }

    @Override
    public void throwImmediately(MockRequest request, Throwable e) throws InterruptProcessException {
        InterruptProcessException.throwThrowsImmediately(e);
    }
}
