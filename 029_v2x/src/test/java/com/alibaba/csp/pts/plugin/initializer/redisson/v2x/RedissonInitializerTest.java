package com.alibaba.csp.pts.plugin.initializer.redisson.v2x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

/**
 * Runs with the agent attached and -Dpts.agent.redisson.plugin.enabled=true: the connection manager
 * carries the endpoint of its configuration, where the Redisson router and tracer read it.
 */
class RedissonInitializerTest {

    @Test
    void connectionManagerCarriesItsEndpoint() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        Config config = new Config().setCodec(StringCodec.INSTANCE);
        config.useSingleServer().setAddress("redis://127.0.0.1:6379").setDatabase(1);
        Redisson redisson = (Redisson) Redisson.create(config);
        try {
            redisson.getBucket("pts-initializer").set("v");
            assertEquals("redis://127.0.0.1:6379/1",
                PTSFieldAccessor.getFieldValue(redisson.getConnectionManager(), String.class));
        } finally {
            redisson.shutdown();
        }
    }
}
