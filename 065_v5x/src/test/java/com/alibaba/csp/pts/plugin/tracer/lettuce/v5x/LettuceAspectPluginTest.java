/*
 * Runs Lettuce commands against a local Redis and checks the agent's digest log. A SET issued
 * inside marked test traffic must become a client span of that traffic's trace, with rpc.type 8,
 * API "SET", its key and value as the parameter, the connection URI as endpoint and code 200. An
 * INCR on a non-numeric value must fail and leave a span with code 500.
 */
package com.alibaba.csp.pts.plugin.tracer.lettuce.v5x;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached and -Dpts.agent.lettuce.plugin.enabled=true, against the Redis on 127.0.0.1:6379.
 */
class LettuceAspectPluginTest {

    @Test
    void commandsBecomeClientSpans() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        // Database 0 is part of the URI, and the span's rpc.endpoint must repeat it exactly.
        RedisClient client = RedisClient.create("redis://127.0.0.1:6379/0");
        StatefulRedisConnection<String, String> connection = client.connect();
        RedisCommands<String, String> redis = connection.sync();
        try {
            // sent inside a traced request: the command span is its child
            Span request = AgentTestSupport.markTestTraffic();
            // Captured while the test span is active, so the SET span can be checked against it.
            String traceId = AgentTestSupport.currentTraceId();
            redis.set("pts-lettuce-tracer", "v");
            // Ending the test span before waiting lets the trace be written out.
            AgentTestSupport.endTestTraffic(request);
            // The parameter lists the command arguments in order, "[pts-lettuce-tracer, v]".
            String line = AgentTestSupport.awaitDigest("\"rpc.param\":\"[pts-lettuce-tracer, v]\"");
            assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"rpc.type\":8") && line.contains("\"rpc.api\":\"SET\"")
                && line.contains("\"rpc.endpoint\":\"redis://127.0.0.1:6379/0\"") && line.contains("\"rpc.result.code\":\"200\""), line);

            // The key holds "v", which is not an integer, so Redis rejects INCR with an error.
            assertThrows(RedisCommandExecutionException.class, () -> redis.incr("pts-lettuce-tracer"));
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.api\":\"INCR\"").contains("\"rpc.result.code\":\"500\""));
        } finally {
            // Removes the key so a rerun starts from an absent key.
            redis.del("pts-lettuce-tracer");
            connection.close();
            client.shutdown();
        }
    }
}
