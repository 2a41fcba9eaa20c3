/*
 * Checks the Jedis plugin: a count-1 rule on a get of one key lets the first get return the value
 * and makes the next one throw.
 */
package com.alibaba.csp.sentinel.adapter.redis.jedis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Runs with the agent and -Dahas.sentinel.agent.plugin.cache.enabled=true against the machine's Redis:
 * a Jedis command is the resource "&lt;cmd&gt; &lt;key&gt;", and a blocked one fails with JedisException.
 */
class JedisPluginTest {

    @Test
    void secondGetIsBlocked() throws Exception {
        // Lower-case command name, a space, then the key; only get on this key is limited.
        FlowRule rule = new FlowRule("get sentinel-jedis-key").setCount(1);
        FlowRuleManager.loadRules(Collections.singletonList(rule));
        Jedis jedis = new Jedis(System.getProperty("redis.host", "127.0.0.1"), 6379);
        try {
            AgentTestSupport.awaitWoven("redis.clients.jedis.Jedis");
            // The set is the resource "set sentinel-jedis-key", which has no rule, so it does not
            // use up the get's single pass.
            jedis.set("sentinel-jedis-key", "v");
            assertEquals("v", jedis.get("sentinel-jedis-key"));
            JedisException e = assertThrows(JedisException.class, () -> jedis.get("sentinel-jedis-key"));
            assertEquals("SentinelBlockException", e.getMessage());
        } finally {
            // Closed in finally so the connection goes away even when an assertion fails.
            jedis.close();
        }
    }
}
