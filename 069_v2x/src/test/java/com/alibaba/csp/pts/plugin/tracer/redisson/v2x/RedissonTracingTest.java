/*
 * Runs Redisson commands against a local Redis and checks the agent's digest log. A bucket check
 * made before any test traffic must leave the thread without a trace context. Inside marked test
 * traffic, the GET on the bucket must be a client span of that trace with an endpoint and code
 * 200. No digest line may contain DBSIZE, so the server-wide key count must stay untraced.
 */
package com.alibaba.csp.pts.plugin.tracer.redisson.v2x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against the Redis server on 127.0.0.1: a Redisson command is a client
 * span closed when its promise completes; server commands such as DBSIZE are not traced.
 */
class RedissonTracingTest {

    @Test
    void commandIsTracedUntilItsPromiseCompletes() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        Config config = new Config();
        // The host can be set with -Dredis.host; the port is fixed at 6379.
        String address = "redis://" + System.getProperty("redis.host", "127.0.0.1") + ":6379";
        config.setCodec(StringCodec.INSTANCE).useSingleServer().setAddress(address);
        RedissonClient redisson = Redisson.create(config);
        // nanoTime gives each run its own key, so the GET and DEL lines found belong to this run.
        String key = "pts-redisson-" + System.nanoTime();
        RBucket<String> bucket = redisson.getBucket(key);
        bucket.isExists();
        // Checks that a command made outside test traffic restores the thread's context, here
        // none.
        assertNull(AgentTestSupport.currentTraceId(), "a root call leaves the thread's context as it was");
        Span span = AgentTestSupport.markTestTraffic();
        String traceId = AgentTestSupport.currentTraceId();
        try {
            // A server-wide command; the loop at the end requires that no DBSIZE span appears.
            redisson.getKeys().count();
            bucket.set("v");
            assertEquals("v", bucket.get());
            bucket.delete();
        } finally {
            AgentTestSupport.endTestTraffic(span);
            redisson.shutdown();
        }
        // The API name is the command followed by the key, for example "GET pts-redisson-123".
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET " + key + "\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"client\""), line);
        assertTrue(line.contains("\"rpc.result.code\":\"200\"") && line.contains("\"rpc.endpoint\""), line);
        // Waiting for the last command's line means every earlier line is in the file before the
        // scan below.
        AgentTestSupport.awaitDigest("\"rpc.api\":\"DEL " + key + "\"");
        // The whole digest log is scanned, so a DBSIZE span from any test in the run would fail
        // here.
        for (String digest : AgentTestSupport.lines(new File(AgentTestSupport.logPath(), "pts/pts-trace-digest.log"))) {
            assertFalse(digest.contains("DBSIZE"), digest);
        }
    }
}
