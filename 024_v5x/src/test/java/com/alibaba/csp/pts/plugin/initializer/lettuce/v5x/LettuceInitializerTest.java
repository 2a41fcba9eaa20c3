package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.util.collection.Pair;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.protocol.RedisCommand;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached and -Dpts.agent.lettuce.plugin.enabled=true: connections carry the
 * endpoint of their client, and each command's arguments its name and that endpoint, where the
 * Lettuce router and tracer read them.
 */
class LettuceInitializerTest {

    private static final String ENDPOINT = "redis://127.0.0.1:6379/2";

    @Test
    void connectionAndCommandsCarryTheEndpoint() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        RedisClient client = RedisClient.create(ENDPOINT);
        try {
            StatefulRedisConnection<String, String> connection = client.connect();
            assertEquals(ENDPOINT, PTSFieldAccessor.getFieldValue(connection, String.class));
            RedisFuture<String> set = connection.async().set("pts-initializer", "v");
            assertEquals("OK", set.get());
            Pair<?, ?> command = PTSFieldAccessor.getFieldValue(((RedisCommand<?, ?, ?>) set).getArgs(), Pair.class);
            assertEquals("SET", command.getLeft());
            assertEquals(ENDPOINT, command.getRight());
            connection.close();
        } finally {
            client.shutdown();
        }
    }
}
