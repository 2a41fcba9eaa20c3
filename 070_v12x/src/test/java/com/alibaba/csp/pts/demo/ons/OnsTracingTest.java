/*
 * Starts an embedded RocketMQ name server and broker on a fresh topic, sends one message with ONS
 * inside marked test traffic and one outside, then consumes them with three groups: a plain
 * listener, an ordered listener and a batch listener. The plain and ordered listeners count down a
 * shared latch; the batch listener completes a future with the bodies it received. The test then
 * checks the agent's digest log. The send is a client span of the test trace, and each listener's
 * handling of the test message is a server span of that trace: 500 for the plain listener, which
 * asks for reconsumption, and 200 for the ordered one. The batch listener sees only "normal", and
 * the dropped test message is recorded under the topic name with a "<removed>" suffix and the test
 * flag. awaitTraceDigest polls the log for a line holding both a trace id and a listener's method
 * name.
 */
package com.alibaba.csp.pts.demo.ons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.test.EmbeddedRocketMQ;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.batch.BatchConsumer;
import com.aliyun.openservices.ons.api.batch.BatchMessageListener;
import com.aliyun.openservices.ons.api.order.ConsumeOrderContext;
import com.aliyun.openservices.ons.api.order.MessageOrderListener;
import com.aliyun.openservices.ons.api.order.OrderAction;
import com.aliyun.openservices.ons.api.order.OrderConsumer;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * The listener is an application class (a package the agent weaves). Runs with the agent attached;
 * the ONS client talks to an Apache RocketMQ 4 name server and broker embedded in the test (ONS itself
 * is a cloud service): a message sent with ONS is a client span; its consumption by a listener and by
 * an ordered listener are server spans that continue the sender's trace; a batch listener gets a batch
 * mixed from a test and a normal message without the test message, which is recorded as removed.
 */
class OnsTracingTest {

    /**
     * The broker host can be overridden with -Drocketmq.host.
     */
    private static final String HOST = System.getProperty("rocketmq.host", "127.0.0.1");

    @Test
    void consumedMessagesContinueTheSendersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        EmbeddedRocketMQ rocketmq = new EmbeddedRocketMQ(HOST, false);
        String namesrvAddr = rocketmq.getNamesrvAddr();
        // A topic unique per run keeps earlier messages from reaching these consumers.
        String topic = "pts_ons_" + System.nanoTime();
        rocketmq.createTopic(topic);

        Properties properties = new Properties();
        properties.put(PropertyKeyConst.AccessKey, "ak");
        properties.put(PropertyKeyConst.SecretKey, "sk");
        properties.put(PropertyKeyConst.NAMESRV_ADDR, namesrvAddr);
        // Turns off the ONS client's own message-trace switch.
        properties.put(PropertyKeyConst.MsgTraceSwitch, "false");
        properties.put(PropertyKeyConst.GROUP_ID, "GID_pts");
        Producer producer = ONSFactory.createProducer(properties);
        producer.start();
        // Only this send runs inside test traffic, so only the "test" message carries the test
        // trace.
        Span span = AgentTestSupport.markTestTraffic();
        String traceId = AgentTestSupport.currentTraceId();
        try {
            producer.send(new Message(topic, "tagA", "test".getBytes()));
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // Sent outside test traffic, so "normal" carries no test trace.
        producer.send(new Message(topic, "tagA", "normal".getBytes()));

        // three consumer groups, each gets both messages
        CountDownLatch consumed = new CountDownLatch(4);
        Consumer consumer = ONSFactory.createConsumer(group(properties, "GID_single"));
        consumer.subscribe(topic, "*", new MessageListener() {
            @Override
            public Action consume(Message message, ConsumeContext context) {
                consumed.countDown();
                // Asking to reconsume the test message makes its consumption a failure, recorded
                // as 500 below.
                return "test".equals(new String(message.getBody())) ? Action.ReconsumeLater : Action.CommitMessage;
            }
        });
        OrderConsumer orderConsumer = ONSFactory.createOrderedConsumer(group(properties, "GID_order"));
        orderConsumer.subscribe(topic, "*", new MessageOrderListener() {
            @Override
            public OrderAction consume(Message message, ConsumeOrderContext context) {
                consumed.countDown();
                return OrderAction.Success;
            }
        });
        Properties batch = group(properties, "GID_batch");
        // With up to 10 messages per batch, both messages can reach the batch listener in one
        // call.
        batch.put(PropertyKeyConst.ConsumeMessageBatchMaxSize, "10");
        CompletableFuture<List<String>> batchReceived = new CompletableFuture<List<String>>();
        BatchConsumer batchConsumer = ONSFactory.createBatchConsumer(batch);
        batchConsumer.subscribe(topic, "*", new BatchMessageListener() {
            @Override
            public Action consume(List<Message> messages, ConsumeContext context) {
                // complete only takes the first batch; later batches, if any, leave the future
                // unchanged.
                batchReceived.complete(messages.stream().map(m -> new String(m.getBody())).collect(Collectors.toList()));
                return Action.CommitMessage;
            }
        });
        // The consumers start only after all three have subscribed.
        consumer.start();
        orderConsumer.start();
        batchConsumer.start();
        try {
            assertTrue(consumed.await(30, TimeUnit.SECONDS));
            // The test message has been taken out of the batch, so only "normal" remains.
            assertEquals("[normal]", batchReceived.get(30, TimeUnit.SECONDS).toString());
        } finally {
            consumer.shutdown();
            orderConsumer.shutdown();
            batchConsumer.shutdown();
            producer.shutdown();
            rocketmq.shutdown();
        }
        String api = "\"rpc.api\":\"" + topic + " tagA\"";
        // The pointcut prefix picks out the ONS send span among the lines that share the API name.
        String line = AgentTestSupport.awaitDigest(api + ",\"span.pointcut\":\"com.aliyun");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"client\""), line);
        // the single listener asks to reconsume the test message: a failed consumption
        for (String[] listener : new String[][] {{"$1#consume", "500"}, {"$2#consume", "200"}}) {
            // "$1" and "$2" are the plain and ordered anonymous listeners, numbered in the order
            // they appear in the class; each pair holds the expected result code.
            line = awaitTraceDigest(traceId, OnsTracingTest.class.getName() + listener[0]);
            assertTrue(line.contains(api) && line.contains("\"kind\":\"server\"") && line.contains("\"rpc.result.code\":\"" + listener[1] + "\""), line);
        }
        // A message taken out of a batch is logged with "<removed>" after the API name and still
        // carries the test trace and flag.
        line = AgentTestSupport.awaitDigest("\"rpc.api\":\"" + topic + " tagA<removed>\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"test\":\"1\""), line);
    }

    /**
     * Copies the shared settings so each consumer gets its own GROUP_ID while the producer's
     * properties stay unchanged.
     */
    private static Properties group(Properties properties, String group) {
        Properties copy = new Properties();
        copy.putAll(properties);
        copy.put(PropertyKeyConst.GROUP_ID, group);
        return copy;
    }

    /** The digest line of the trace that names the pointcut. */
    private static String awaitTraceDigest(String traceId, String pointcut) throws Exception {
        // Polls for up to 10 seconds, rereading the whole digest log every 50 ms, since spans are
        // written asynchronously.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (String line : AgentTestSupport.lines(new File(AgentTestSupport.logPath(), "pts/pts-trace-digest.log"))) {
                if (line.contains("\"traceId\":\"" + traceId + "\"") && line.contains(pointcut)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        // An AssertionError after the deadline fails the test with the pointcut and trace that
        // were missing.
        throw new AssertionError("no span of " + pointcut + " in trace " + traceId);
    }
}
