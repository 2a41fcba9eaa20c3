/*
 * Holds the mock rules of the load-test configuration as one immutable snapshot of six per-kind
 * holders behind a volatile static reference. prepare builds a new snapshot from a JSON object and
 * returns a Runnable that installs it. Until that Runnable runs, the static getters keep returning
 * the holders of the previous snapshot. Each getter reads the reference anew, so holders fetched
 * before and after a swap can come from different snapshots.
 */
package com.alibaba.csp.pts.config.manager;

import com.alibaba.csp.pts.config.manager.holder.DubboConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.HttpClientConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.KafkaConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.MethodConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.RabbitMQConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.RocketMQConfigHolder;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

/**
 * The "mock" part of the load-test configuration: a list of mock rules per kind
 * (dubbo, httpClient, kafkaConsumer, kafkaProducer, method, rabbitMQConsumer, rabbitMQProducer,
 * rocketMQProducer).
 */
public final class MockConfigManager {

    /**
     * Starts as a snapshot built from an empty object, so getters never return null and every
     * holder finds no rules before the first configuration is installed.
     */
    private static volatile MockConfigManager current = new MockConfigManager(new JSONObject());

    private final DubboConfigHolder dubbo;
    private final HttpClientConfigHolder httpClient;
    private final KafkaConfigHolder kafka;
    private final MethodConfigHolder method;
    private final RabbitMQConfigHolder rabbitMQ;
    private final RocketMQConfigHolder rocketMQ;

    private MockConfigManager(JSONObject mock) {
        this.dubbo = new DubboConfigHolder(mock.getJSONArray("dubbo"));
        this.httpClient = new HttpClientConfigHolder(mock.getJSONArray("httpClient"));
        // Kafka and RabbitMQ each take two lists, consumer rules and producer rules, read from
        // separate keys of the mock part.
        this.kafka = new KafkaConfigHolder(mock.getJSONArray("kafkaConsumer"), mock.getJSONArray("kafkaProducer"));
        this.method = new MethodConfigHolder(mock.getJSONArray("method"));
        this.rabbitMQ = new RabbitMQConfigHolder(mock.getJSONArray("rabbitMQConsumer"),
            mock.getJSONArray("rabbitMQProducer"));
        this.rocketMQ = new RocketMQConfigHolder(mock.getJSONArray("rocketMQProducer"));
    }

    public static DubboConfigHolder getDubboConfigHolder() {
        return current.dubbo;
    }

    public static HttpClientConfigHolder getHttpClientConfigHolder() {
        return current.httpClient;
    }

    public static KafkaConfigHolder getKafkaConfigHolder() {
        return current.kafka;
    }

    public static MethodConfigHolder getMethodConfigHolder() {
        return current.method;
    }

    public static RabbitMQConfigHolder getRabbitMQConfigHolder() {
        return current.rabbitMQ;
    }

    public static RocketMQConfigHolder getRocketMQConfigHolder() {
        return current.rocketMQ;
    }

    /**
     * Parses the part (null: empty) and returns the action that makes it current.
     */
    public static Runnable prepare(JSONObject mock) {
        // Parsing happens here, before any swap, so a malformed part fails in prepare and the
        // current snapshot stays in place.
        final MockConfigManager parsed = new MockConfigManager(mock == null ? new JSONObject() : mock);
        return new Runnable() {
            @Override
            public void run() {
                current = parsed;
            }
        };
    }
}
