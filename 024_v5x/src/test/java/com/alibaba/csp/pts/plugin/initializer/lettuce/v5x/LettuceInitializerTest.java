/*
 * Checks the endpoint strings the agent attaches to Lettuce objects. A standalone connection,
 * whether from connect or connectAsync, carries the URI its client was given. A data command's
 * arguments carry a pair of command name and endpoint, while the echo command's arguments carry
 * none. Cluster clients carry their seeds joined into one URI with database 0, both on the client
 * itself and on its connections. Clients are shut down, and the embedded cluster is stopped, in
 * finally.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.test.EmbeddedRedisCluster;
import com.alibaba.csp.pts.util.collection.Pair;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.protocol.RedisCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached and -Dpts.agent.lettuce.plugin.enabled=true: connections carry the
 * endpoint of their client, and each command's arguments its name and that endpoint, where the
 * Lettuce router and tracer read them; admin and connection commands carry nothing.
 */
class LettuceInitializerTest {

    /**
     * Database 2 in the path is expected back verbatim, unlike the cluster tests, which expect
     * database 0.
     */
    private static final String ENDPOINT = "redis://127.0.0.1:6379/2";

    @Test
    void connectionAndCommandsCarryTheEndpoint() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        RedisClient client = RedisClient.create(ENDPOINT);
        try {
            StatefulRedisConnection<String, String> connection = client.connect();
            // Read straight after connect, before any command has been sent.
            assertEquals(ENDPOINT, PTSFieldAccessor.getFieldValue(connection, String.class));
            RedisFuture<String> set = connection.async().set("pts-initializer", "v");
            assertEquals("OK", set.get());
            // The future returned by the async API is cast to RedisCommand; the tag sits on its
            // arguments object as a name/endpoint pair.
            Pair<?, ?> command = PTSFieldAccessor.getFieldValue(((RedisCommand<?, ?, ?>) set).getArgs(), Pair.class);
            // The left side is the command type's name in upper case.
            assertEquals("SET", command.getLeft());
            assertEquals(ENDPOINT, command.getRight());
            RedisFuture<String> echo = connection.async().echo("pts");
            assertEquals("pts", echo.get());
            // a connection command (017 RedisCommandList) is never tagged
            assertNull(PTSFieldAccessor.getFieldValue(((RedisCommand<?, ?, ?>) echo).getArgs(), Pair.class));
            connection.close();
            // connectAsync with an explicit codec and URI must tag its connection the same way
            // connect does.
            StatefulRedisConnection<String, String> viaFuture = client.connectAsync(StringCodec.UTF8, RedisURI.create(ENDPOINT)).get();
            assertEquals(ENDPOINT, PTSFieldAccessor.getFieldValue(viaFuture, String.class));
            viaFuture.close();
        } finally {
            client.shutdown();
        }
    }

    @Test
    void clusterClientCarriesItsSeeds() {
        // no server needed: the seeds are kept from the constructor on, database 0
        RedisClusterClient cluster = RedisClusterClient.create(
            Arrays.asList(RedisURI.create("redis://127.0.0.1:7000/3"), RedisURI.create("redis://127.0.0.1:7001")));
        try {
            // The seeds are joined in list order as host:port pairs. The first seed's database 3
            // does not survive; the result ends in /0.
            assertEquals("redis://127.0.0.1:7000,127.0.0.1:7001/0", PTSFieldAccessor.getFieldValue(cluster, String.class));
        } finally {
            // Zero quiet period and a one-second timeout keep the shutdown of a never-connected
            // client short.
            cluster.shutdown(0, 1, TimeUnit.SECONDS);
        }
    }

    @Test
    void clusterConnectionCarriesTheSeeds() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        EmbeddedRedisCluster redis = new EmbeddedRedisCluster();
        List<RedisURI> seeds = new ArrayList<RedisURI>();
        String endpoint = "";
        for (int port : redis.getPorts()) {
            seeds.add(RedisURI.create("127.0.0.1", port));
            endpoint += (endpoint.isEmpty() ? "redis://" : ",") + "127.0.0.1:" + port;
        }
        RedisClusterClient cluster = RedisClusterClient.create(seeds);
        try {
            StatefulRedisClusterConnection<String, String> connection = cluster.connect();
            assertEquals(endpoint + "/0", PTSFieldAccessor.getFieldValue(connection, String.class));
            // where the Lettuce router and tracer read it
            RedisFuture<String> set = connection.async().set("pts-initializer", "v");
            assertEquals("OK", set.get());
            Pair<?, ?> command = PTSFieldAccessor.getFieldValue(((RedisCommand<?, ?, ?>) set).getArgs(), Pair.class);
            // A cluster command's endpoint is the seed list, the same string the connection
            // carries.
            assertEquals(endpoint + "/0", command.getRight());
            connection.close();
        } finally {
            // The client shuts down before the embedded nodes are stopped.
            cluster.shutdown(0, 1, TimeUnit.SECONDS);
            redis.stop();
        }
    }
}
