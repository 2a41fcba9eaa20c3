/*
 * Checks that the agent records each Jedis command as a client span digest. A successful set
 * reports result code 200 and the endpoint with database 0. A failing incr reports result code
 * 500.
 */
package com.alibaba.csp.pts.plugin.tracer.jedis.v2x;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Runs with the agent attached and -Dpts.agent.jedis.plugin.enabled=true, against the Redis on 127.0.0.1:6379.
 */
class JedisAspectPluginTest {

    @Test
    void commandsBecomeClientSpans() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        try {
            jedis.set("pts-jedis-tracer", "v");
            String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"Jedis#set\"");
            assertTrue(line.contains("\"rpc.type\":7") && line.contains("\"rpc.endpoint\":\"redis://127.0.0.1:6379/0\"")
                && line.contains("\"rpc.result.code\":\"200\""), line);

            // incr on the non-numeric value "v" gets an error reply from Redis, which Jedis throws
            // as JedisDataException.
            assertThrows(JedisDataException.class, () -> jedis.incr("pts-jedis-tracer"));
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.api\":\"Jedis#incr\"").contains("\"rpc.result.code\":\"500\""));
        } finally {
            // Deletes the key so that later runs start without it.
            jedis.del("pts-jedis-tracer");
            jedis.close();
        }
    }
}
