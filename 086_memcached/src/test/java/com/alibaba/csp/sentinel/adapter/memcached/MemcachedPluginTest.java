/*
 * Checks that memcached get calls made through spymemcached are limited by Sentinel under the
 * resource name "get". With one pass per second allowed, the test stores a value and reads it back
 * once, then expects the immediate second read to throw SentinelBlockException. The client is shut
 * down whether or not the checks pass.
 */
package com.alibaba.csp.sentinel.adapter.memcached;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.taobao.csp.ahas.sentinel.api.SentinelBlockException;

import java.net.InetSocketAddress;
import java.util.Collections;

import net.spy.memcached.MemcachedClient;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent against memcached on 127.0.0.1:11211 (.ci/run starts it): a get is the
 * resource "get", and a blocked one fails with SentinelBlockException.
 */
class MemcachedPluginTest {

    @Test
    void secondGetIsBlocked() throws Exception {
        FlowRuleManager.loadRules(Collections.singletonList(new FlowRule("get").setCount(1)));
        MemcachedClient client = new MemcachedClient(new InetSocketAddress("127.0.0.1", 11211));
        try {
            // Calls start only after MemcachedClient is woven, so the gets pass through Sentinel.
            AgentTestSupport.awaitWoven("net.spy.memcached.MemcachedClient");
            // The set does not fall under the "get" rule, and get() waits for the store so the
            // first read finds the value.
            client.set("sentinel-memcached-key", 60, "v").get();
            assertEquals("v", client.get("sentinel-memcached-key"));
            // The second get within the same second exceeds the count of 1 and is refused.
            assertThrows(SentinelBlockException.class, () -> client.get("sentinel-memcached-key"));
        } finally {
            client.shutdown();
        }
    }
}
