package com.alibaba.csp.pts.plugin.initializer.jedis.v2x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;

import java.net.URI;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs with the agent attached and -Dpts.agent.jedis.plugin.enabled=true: a Jedis client carries the
 * endpoint it was built for, where the Jedis router and tracer read it.
 */
class JedisInitializerTest {

    @Test
    void clientCarriesItsEndpoint() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        try (Jedis jedis = new Jedis("127.0.0.1", 6379); Jedis other = new Jedis(URI.create("redis://127.0.0.1:6379/0"))) {
            assertEquals("PONG", jedis.ping());
            assertEquals("127.0.0.1:6379", PTSFieldAccessor.getFieldValue(jedis.getClient(), String.class));
            assertEquals("127.0.0.1:6379", PTSFieldAccessor.getFieldValue(other.getClient(), String.class));
        }
    }
}
