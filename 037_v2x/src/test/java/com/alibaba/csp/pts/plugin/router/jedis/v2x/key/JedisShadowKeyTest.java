/*
 * Checks Redis key routing for Jedis. With a rule for database 0 using prefix pt_ and expireTime
 * 3600, a SETEX inside a test-traffic span is written to pt_jedis:test and read back through the
 * same prefixed key. A client on database 1, which has no rule, is blocked under strict routing
 * mode. After the span, keys are read directly to show that the shadow key exists with its expiry
 * capped and that the original key was never written.
 */
package com.alibaba.csp.pts.plugin.router.jedis.v2x.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.test.AgentTestSupport;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;
import redis.clients.jedis.Jedis;

/**
 * Runs with the agent attached against Redis on 127.0.0.1:6379: load-test writes go to the
 * shadow key of the rule, strict mode blocks a database with no rule.
 */
@Disabled("jvm-sandbox core (ASM7 visitor) cannot read sealed classes (ConstantDesc) on JDK 17: transform of Jedis Connection fails, runs unwoven")
class JedisShadowKeyTest {

    @Test
    void testTrafficWritesTheShadowKey() throws Exception {
        AgentTestSupport.applyRules("{\"system\":{\"strictRoutingMode\":true},\"route\":{\"enableAgent\":true,\"redis\":["
            + "{\"uri\":\"redis://127.0.0.1:6379/0\",\"routeRule\":{\"keyPrefix\":\"pt_\",\"expireTime\":3600}}]}}");
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        Jedis unrouted = new Jedis("127.0.0.1", 6379);
        // Database 1 has no rule, so in strict mode its load-test commands are blocked.
        unrouted.select(1);
        // Runs before the span, so all four keys are deleted exactly as named, clearing earlier
        // runs.
        jedis.del("jedis:test", "pt_jedis:test", "jedis:normal", "pt_jedis:normal");
        Span span = AgentTestSupport.markTestTraffic();
        try {
            jedis.setex("jedis:test", 86400, "t");
            // The GET is prefixed too, so the value written to the shadow key comes back under the
            // original name.
            assertEquals("t", jedis.get("jedis:test"));
            assertThrows(PtsBlockException.class, () -> unrouted.get("jedis:test"));
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // Normal traffic: written to jedis:normal unprefixed, which the later null for
        // pt_jedis:normal confirms.
        jedis.set("jedis:normal", "n");
        assertEquals("t", jedis.get("pt_jedis:test"));
        // The call asked for 86400 seconds, and the rule's 3600 caps it.
        assertEquals(true, jedis.ttl("pt_jedis:test") <= 3600, "expire capped by the rule");
        assertNull(jedis.get("jedis:test"));
        assertEquals("n", jedis.get("jedis:normal"));
        assertNull(jedis.get("pt_jedis:normal"));
        jedis.close();
        unrouted.close();
    }
}
