/*
 * Runs Redisson 2.x against a local Redis and uses a separate Jedis connection to read the raw
 * keys afterwards. The tests cover key prefixing for load-test writes, blocking of a normal write
 * whose key carries load-test data, the prefix reaching names Redisson derives from an object's
 * name, and the command arguments recorded in a client span. Each test applies its own rules
 * before building the client through client(db). Where keys are read back, the test clears them
 * first so leftovers from earlier runs cannot affect the assertions.
 */
package com.alibaba.csp.pts.plugin.router.redisson.v2x.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

import pts.shade.io.opentracing.Span;
import redis.clients.jedis.Jedis;

/**
 * Runs with the agent attached against Redis on 127.0.0.1:6379: load-test writes go to the shadow
 * key of the rule (also for objects whose derived names have no rule, db 0, outside strict mode),
 * strict mode blocks a database with no rule.
 */
class RedissonShadowKeyTest {

    @Test
    void testTrafficWritesTheShadowKey() throws Exception {
        // The rule for db 2 prefixes keys with pt_ and carries an expireTime of 3600.
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true,\"redis\":["
            + "{\"uri\":\"redis://127.0.0.1:6379/2\",\"routeRule\":{\"keyPrefix\":\"pt_\",\"expireTime\":3600}}]}}");
        RedissonClient redisson = client(2);
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        // Jedis selects db 2 to match the Redisson client, so the raw reads look at the same
        // keyspace.
        jedis.select(2);
        // Deletes both the plain and the prefixed form of every key used, so each assertion starts
        // from absent keys.
        jedis.del("redisson:test", "pt_redisson:test", "redisson:normal", "pt_redisson:normal", "redisson:cache", "pt_redisson:cache");
        Span span = AgentTestSupport.markTestTraffic();
        try {
            redisson.<String>getBucket("redisson:test", StringCodec.INSTANCE).set("t");
            // A map cache is stored as a hash; the test expects its name to be prefixed too,
            // giving pt_redisson:cache.
            redisson.<String, String>getMapCache("redisson:cache", StringCodec.INSTANCE).put("k", "v");
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        redisson.<String>getBucket("redisson:normal", StringCodec.INSTANCE).set("n");
        // Load-test writes got the pt_ prefix: redisson:test became pt_redisson:test and the plain
        // key stayed empty, while the normal write kept its own name.
        assertEquals("t", jedis.get("pt_redisson:test"));
        assertNull(jedis.get("redisson:test"));
        assertTrue(jedis.hexists("pt_redisson:cache", "k") && !jedis.exists("redisson:cache"));
        assertEquals("n", jedis.get("redisson:normal"));
        assertNull(jedis.get("pt_redisson:normal"));

        // Replaces the rules: strict mode is on and there is no redis rule, so db 2 now has none.
        AgentTestSupport.applyRules("{\"system\":{\"strictRoutingMode\":true},\"route\":{\"enableAgent\":true}}");
        Span strict = AgentTestSupport.markTestTraffic();
        try {
            // With no rule for the database, strict mode is expected to block even a read.
            assertThrows(PtsBlockException.class, () -> redisson.getBucket("redisson:test").get());
        } finally {
            AgentTestSupport.endTestTraffic(strict);
        }
        redisson.shutdown();
        jedis.close();
    }

    /**
     * Builds a single-server client on the given database with StringCodec as the default codec
     * and one minimum idle connection; callers shut it down.
     */
    private static RedissonClient client(int db) {
        Config config = new Config().setCodec(StringCodec.INSTANCE);
        config.useSingleServer().setAddress("redis://127.0.0.1:6379").setDatabase(db).setConnectionMinimumIdleSize(1);
        return Redisson.create(config);
    }

    @Test
    void normalTrafficWithTestDataIsBlocked() throws Exception {
        // The check rule for db 2 matches regex user:(\d+), reads capture group 1 as the number
        // and compares it against an offset of 100000000.
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true,\"enableDataCheck\":true,\"redis\":[{\"uri\":\"redis://127.0.0.1:6379/2\","
            + "\"checkRules\":[{\"checkMethod\":1,\"rules\":[{\"regex\":\"user:(\\\\d+)\",\"group\":1,\"offset\":100000000}]}]}]}}");
        RedissonClient redisson = client(2);
        try {
            // For user:100000007, group 1 is 100000007, past the offset, so the normal write is
            // expected to be blocked; user:7 gives 7 and goes through.
            assertThrows(PtsBlockException.class, () -> redisson.getBucket("user:100000007", StringCodec.INSTANCE).set("t"));
            redisson.getBucket("user:7", StringCodec.INSTANCE).set("n");
            assertEquals("n", redisson.getBucket("user:7", StringCodec.INSTANCE).get());
        } finally {
            // The finally block deletes the written key and shuts down the client even when an
            // assertion fails.
            redisson.getBucket("user:7").delete();
            redisson.shutdown();
        }
    }

    @Test
    void testTrafficGetsShadowDerivedNames() throws Exception {
        // names are routed by the rule of redis://*/0; db 3 has no key rule, so only the names change
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true,\"redis\":["
            + "{\"uri\":\"redis://*/0\",\"routeRule\":{\"keyPrefix\":\"pt_\",\"expireTime\":3600}}]}}");
        RedissonClient redisson = client(3);
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        jedis.select(3);
        // Clears the map cache and both its plain and prefixed timeout sets.
        jedis.del("redisson:names", "redisson__timeout__set:{redisson:names}", "redisson__timeout__set:{pt_redisson:names}");
        Span span = AgentTestSupport.markTestTraffic();
        try {
            // The entry has a one-minute TTL, so Redisson also records it in the sorted set
            // redisson__timeout__set:{name}; with the name prefixed, that set becomes
            // redisson__timeout__set:{pt_redisson:names}.
            redisson.<String, String>getMapCache("redisson:names", StringCodec.INSTANCE).put("k", "v", 1, TimeUnit.MINUTES);
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // A zcard of 1 means the single entry's timeout landed in the prefixed set, and the next
        // check shows the plain set was never created.
        assertEquals(1L, (long) jedis.zcard("redisson__timeout__set:{pt_redisson:names}"));
        assertFalse(jedis.exists("redisson__timeout__set:{redisson:names}"));
        redisson.shutdown();
        jedis.close();
    }

    @Test
    void redissonClientSpanGetsTheCommandArgs() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        RedissonClient redisson = client(2);
        // the Redisson client span the tracer plugin (069) opens around the call
        ClientTracer tracer = TracerFactory.getClientTracer();
        // clientSend starts the span and setRpcApi types it as a Redisson client span; the finally
        // block closes it with status 200 and shuts the client down.
        Span span = tracer.clientSend(EmptyTracingHandler.getInstance());
        tracer.setRpcApi(span, RpcTypes.REDISSON_CLIENT, "redisson-traced");
        try {
            redisson.<String>getBucket("redisson:traced", StringCodec.INSTANCE).set("v");
        } finally {
            tracer.clientReceived(span, "200", EmptyTracingHandler.getInstance());
            redisson.shutdown();
        }
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"redisson-traced\"");
        // The recorded parameters start with the key, redisson:traced.
        assertTrue(line.contains("\"rpc.param\":\"[redisson:traced"), line);
    }
}
