package com.alibaba.csp.pts.plugin.router.redisson.v2x.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.test.AgentTestSupport;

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
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true,\"redis\":["
            + "{\"uri\":\"redis://127.0.0.1:6379/2\",\"routeRule\":{\"keyPrefix\":\"pt_\",\"expireTime\":3600}}]}}");
        RedissonClient redisson = client(2);
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        jedis.select(2);
        jedis.del("redisson:test", "pt_redisson:test", "redisson:normal", "pt_redisson:normal", "redisson:cache", "pt_redisson:cache");
        Span span = AgentTestSupport.markTestTraffic();
        try {
            redisson.<String>getBucket("redisson:test", StringCodec.INSTANCE).set("t");
            redisson.<String, String>getMapCache("redisson:cache", StringCodec.INSTANCE).put("k", "v");
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        redisson.<String>getBucket("redisson:normal", StringCodec.INSTANCE).set("n");
        assertEquals("t", jedis.get("pt_redisson:test"));
        assertNull(jedis.get("redisson:test"));
        assertTrue(jedis.hexists("pt_redisson:cache", "k") && !jedis.exists("redisson:cache"));
        assertEquals("n", jedis.get("redisson:normal"));
        assertNull(jedis.get("pt_redisson:normal"));

        AgentTestSupport.applyRules("{\"system\":{\"strictRoutingMode\":true},\"route\":{\"enableAgent\":true}}");
        Span strict = AgentTestSupport.markTestTraffic();
        try {
            assertThrows(PtsBlockException.class, () -> redisson.getBucket("redisson:test").get());
        } finally {
            AgentTestSupport.endTestTraffic(strict);
        }
        redisson.shutdown();
        jedis.close();
    }

    private static RedissonClient client(int db) {
        Config config = new Config().setCodec(StringCodec.INSTANCE);
        config.useSingleServer().setAddress("redis://127.0.0.1:6379").setDatabase(db).setConnectionMinimumIdleSize(1);
        return Redisson.create(config);
    }
}
