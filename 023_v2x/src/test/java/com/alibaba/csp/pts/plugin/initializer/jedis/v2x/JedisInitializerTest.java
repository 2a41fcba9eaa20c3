/*
 * Checks the endpoint string the agent attaches to Jedis clients. For a single node it is
 * host:port, whichever constructor built the client. For cluster traffic it is the comma-joined
 * seed list. The cluster test marks the thread as load-test traffic and runs a hand-built
 * JedisClusterCommand whose execute body captures both the thread-local URL and the node
 * connection it was handed. The traffic mark is ended and the embedded cluster stopped in finally.
 */
package com.alibaba.csp.pts.plugin.initializer.jedis.v2x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.test.EmbeddedRedisCluster;
import com.alibaba.csp.pts.util.redis.ThreadLocalUtils;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisClusterCommand;
import redis.clients.jedis.JedisClusterConnectionHandler;

/**
 * Runs with the agent attached and -Dpts.agent.jedis.plugin.enabled=true: a Jedis client carries the
 * endpoint it was built for (a cluster node's client, the cluster's), where the Jedis router and tracer read it.
 */
class JedisInitializerTest {

    @Test
    void clientCarriesItsEndpoint() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        // One client is built from host and port, the other from a URI with database 0; both must
        // report the same host:port.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379); Jedis other = new Jedis(URI.create("redis://127.0.0.1:6379/0"))) {
            // The ping shows the server answered before the attached field is read.
            assertEquals("PONG", jedis.ping());
            assertEquals("127.0.0.1:6379", PTSFieldAccessor.getFieldValue(jedis.getClient(), String.class));
            assertEquals("127.0.0.1:6379", PTSFieldAccessor.getFieldValue(other.getClient(), String.class));
        }
    }

    @Test
    void clusterCommandsCarryTheClusterEndpoint() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        EmbeddedRedisCluster redis = new EmbeddedRedisCluster();
        // LinkedHashSet keeps the seeds in port order, the same order the expected endpoint string
        // is built in.
        Set<HostAndPort> seeds = new LinkedHashSet<HostAndPort>();
        String endpoint = "";
        for (int port : redis.getPorts()) {
            seeds.add(new HostAndPort("127.0.0.1", port));
            // Builds the joined list with no leading comma, because the first pass sees an empty
            // string. Ports p1 then p2 give "host:p1,host:p2".
            endpoint += (endpoint.isEmpty() ? "" : ",") + "127.0.0.1:" + port;
        }
        Span span = AgentTestSupport.markTestTraffic();
        try (JedisCluster cluster = new JedisCluster(seeds)) {
            // Cleared first, so the value captured below can only have been set while this command
            // ran.
            ThreadLocalUtils.clear();
            // 037 reads it in getSlot, between construction and execute (not woven here: package com.alibaba.csp)
            Object[] seen = new JedisClusterCommand<Object[]>(
                (JedisClusterConnectionHandler) ReflectUtil.getFieldValueQuietly(cluster, "connectionHandler"), 1) {
                // Returns the thread-local value and the node it was given, so the test can
                // inspect both after run returns.
                @Override
                public Object[] execute(Jedis node) {
                    return new Object[]{ThreadLocalUtils.get(), node};
                }
            }.run("pts");
            // During the command, the thread-local holds the seed list wrapped as a redis URI for
            // database 0.
            assertEquals("redis://" + endpoint + "/0", seen[0]);
            // JedisCluster's command runs on the same pooled node connection
            assertEquals("OK", cluster.set("pts", "v"));
            // The node connection captured above carries the bare seed list, with no scheme and no
            // database.
            assertEquals(endpoint, PTSFieldAccessor.getFieldValue(((Jedis) seen[1]).getClient(), String.class));
        } finally {
            AgentTestSupport.endTestTraffic(span);
            redis.stop();
        }
    }
}
