/*
 * Three tests of Redis key routing and data checks with Lettuce synchronous commands. The first
 * writes with SETEX inside a test-traffic span and expects only the key pt_lettuce:test, with its
 * expiry capped at the rule's 3600 seconds. It also expects the connection to database 1, which
 * has no rule, to be blocked. The second uses PSETEX with 40 days in milliseconds against a 30-day
 * rule, to show the cap holds for millisecond expiries. The third opens no span and expects a
 * normal write whose key number falls in the check rule's test-data range to be blocked.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.test.AgentTestSupport;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.sync.RedisCommands;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against Redis on 127.0.0.1:6379: load-test writes go to the
 * shadow key of the rule (exactly the prefix and the key) with the expire capped, strict mode
 * blocks a database with no rule.
 */
class LettuceShadowKeyTest {

    @Test
    void testTrafficWritesTheShadowKey() throws Exception {
        AgentTestSupport.applyRules("{\"system\":{\"strictRoutingMode\":true},\"route\":{\"enableAgent\":true,\"redis\":["
            + "{\"uri\":\"redis://127.0.0.1:6379/0\",\"routeRule\":{\"keyPrefix\":\"pt_\",\"expireTime\":3600}}]}}");
        RedisClient client = RedisClient.create(RedisURI.create("redis://127.0.0.1:6379/0"));
        RedisClient unroutedClient = RedisClient.create(RedisURI.create("redis://127.0.0.1:6379/1"));
        RedisCommands<String, String> redis = client.connect().sync();
        RedisCommands<String, String> unrouted = unroutedClient.connect().sync();
        // Clears keys from earlier runs before the span; the pattern matches both lettuce:* and
        // pt_lettuce:* keys.
        for (String key : redis.keys("*lettuce:*")) {
            redis.del(key);
        }
        Span span = AgentTestSupport.markTestTraffic();
        try {
            redis.setex("lettuce:test", 86400, "t");
            assertEquals("t", redis.get("lettuce:test"));
            // The block can arrive wrapped in another RuntimeException, so the cause chain is
            // walked until PtsBlockException is found or no cause is left.
            RuntimeException blocked = assertThrows(RuntimeException.class, () -> unrouted.get("lettuce:test"));
            Throwable cause = blocked;
            while (!(cause instanceof PtsBlockException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause instanceof PtsBlockException, blocked.toString());
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        redis.set("lettuce:normal", "n");
        // Exactly one prefixed key, made of pt_ plus the original key, so there is no doubled or
        // extra prefix.
        assertEquals("[pt_lettuce:test]", redis.keys("pt_lettuce:*").toString());
        assertEquals("t", redis.get("pt_lettuce:test"));
        assertTrue(redis.ttl("pt_lettuce:test") <= 3600, "expire capped by the rule");
        assertNull(redis.get("lettuce:test"));
        assertEquals("n", redis.get("lettuce:normal"));
        client.shutdown();
        unroutedClient.shutdown();
    }

    @Test
    void millisecondExpireIsCappedByALongRuleExpire() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true,\"redis\":["
            + "{\"uri\":\"redis://127.0.0.1:6379/0\",\"routeRule\":{\"keyPrefix\":\"pt_\",\"expireTime\":2592000}}]}}");
        RedisClient client = RedisClient.create(RedisURI.create("redis://127.0.0.1:6379/0"));
        RedisCommands<String, String> redis = client.connect().sync();
        Span span = AgentTestSupport.markTestTraffic();
        try {
            // 40 days is 40 × 86400000 = 3456000000 ms, above the rule's 2592000 s, which is
            // 2592000000 ms or 30 days.
            assertEquals("OK", redis.psetex("lettuce:px", 40L * 86400000L, "t"));
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        long pttl = redis.pttl("pt_lettuce:px");
        // A pttl above 0 shows the key exists with an expiry; the upper bound is the rule's expire
        // converted to milliseconds.
        assertTrue(pttl > 0 && pttl <= 2592000000L, "expire capped at 30 days: " + pttl);
        redis.del("pt_lettuce:px");
        client.shutdown();
    }

    @Test
    void normalTrafficWithTestDataIsBlocked() throws Exception {
        // The regex user:(\d+) takes group 1, the number, and compares it with offset 100000000,
        // so user:7 is normal data and user:100000007 is test data.
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true,\"enableDataCheck\":true,\"redis\":[{\"uri\":\"redis://127.0.0.1:6379/0\","
            + "\"checkRules\":[{\"checkMethod\":1,\"rules\":[{\"regex\":\"user:(\\\\d+)\",\"group\":1,\"offset\":100000000}]}]}]}}");
        RedisClient client = RedisClient.create(RedisURI.create("redis://127.0.0.1:6379/0"));
        RedisCommands<String, String> redis = client.connect().sync();
        try {
            // No span is open and 7 is below the offset, so the write passes.
            assertEquals("OK", redis.set("user:7", "n"));
            redis.del("user:7");
            // the check runs while the command is encoded: the blocked command leaves this connection out of sync
            Throwable cause = assertThrows(RuntimeException.class, () -> redis.set("user:100000007", "t"));
            while (!(cause instanceof PtsBlockException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause instanceof PtsBlockException, cause.toString());
        } finally {
            // Shuts the client down even when an assertion fails.
            client.shutdown();
        }
    }
}
