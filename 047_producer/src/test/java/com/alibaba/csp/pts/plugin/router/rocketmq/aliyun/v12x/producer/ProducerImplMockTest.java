/*
 * Checks the RocketMQ producer mock of the ONS client against a local name server that records the
 * requests it gets. The rules mock topic pts_bills. Inside the load-test window both the
 * synchronous and the asynchronous send must get a mocked result, and the name server must see no
 * request naming the topic. A normal send afterwards must ask for the topic, which the test shows
 * through the request log and the send failing.
 */
package com.alibaba.csp.pts.plugin.router.rocketmq.aliyun.v12x.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.ahas.stub.ons.OnsNameServerStandIn;
import com.alibaba.csp.pts.test.AgentTestSupport;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against the ONS name-server stand-in (stubs/ons): load-test sends
 * with a producer mock rule get a mocked result and never reach out for the topic; normal sends do.
 */
class ProducerImplMockTest {

    @Test
    void testTrafficSendIsMocked() throws Exception {
        // try-with-resources closes the name server when the test ends, whatever the outcome.
        try (OnsNameServerStandIn nameServer = new OnsNameServerStandIn()) {
            AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true},\"mock\":{\"rocketMQProducer\":[{\"topic\":\"pts_bills\","
                + "\"returnValueRule\":{\"type\":1,\"returnBody\":\"\"}}]}}");
            Properties properties = new Properties();
            properties.put(PropertyKeyConst.AccessKey, "ak");
            properties.put(PropertyKeyConst.SecretKey, "sk");
            properties.put(PropertyKeyConst.NAMESRV_ADDR, nameServer.getAddress());
            // A 1000 ms send timeout bounds how long the failing normal send can take.
            properties.put(PropertyKeyConst.SendMsgTimeoutMillis, "1000");
            Producer producer = ONSFactory.createProducer(properties);
            // The mocked sends still go through a started producer.
            producer.start();
            CompletableFuture<SendResult> async = new CompletableFuture<SendResult>();
            Span span = AgentTestSupport.markTestTraffic();
            try {
                // A mocked synchronous send returns a message id starting with pts_mocked_.
                assertTrue(producer.send(bill()).getMessageId().startsWith("pts_mocked_"));
                // The callback hands its result over through the future; onException completes it
                // exceptionally so get rethrows rather than waiting the full five seconds.
                producer.sendAsync(bill(), new SendCallback() {
                    @Override
                    public void onSuccess(SendResult result) {
                        async.complete(result);
                    }

                    @Override
                    public void onException(OnExceptionContext context) {
                        async.completeExceptionally(context.getException());
                    }
                });
                assertEquals("pts_bills", async.get(5, TimeUnit.SECONDS).getTopic());
            } finally {
                AgentTestSupport.endTestTraffic(span);
            }
            // Checked before the normal send, since that send is what adds pts_bills to the
            // request log; the log itself is the failure message.
            assertTrue(nameServer.requests().stream().noneMatch(r -> r.contains("pts_bills")), nameServer.requests().toString());
            // The normal send is expected to fail with a RuntimeException, but only after asking
            // the name server for the topic, as the next check shows.
            assertThrows(RuntimeException.class, () -> producer.send(bill()));
            assertTrue(nameServer.requests().stream().anyMatch(r -> r.contains("pts_bills")), nameServer.requests().toString());
            producer.shutdown();
        }
    }

    private static Message bill() {
        return new Message("pts_bills", "tag", "bill".getBytes());
    }
}
