/*
 * Turns the arguments of an intercepted Jedis or JedisCluster constructor into a "host:port"
 * string, and wraps such a string into a Redis endpoint through EndpointFormatter.
 * JedisEnhancerEndpointHandler calls getHostAndPorts while a client is being built.
 * JedisClusterCommandEnhancerHandler calls handleEndpoint after a cluster command.
 */
package com.alibaba.csp.pts.plugin.initializer.jedis.v2x;

import com.alibaba.csp.pts.util.formater.EndpointFormatter;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisShardInfo;

public class JedisAttachAdapter {


    private static final Logger LOGGER = LoggerFactory.getLogger(JedisAttachAdapter.class);

    /**
     * A null or empty input becomes "?", so the formatter always gets a host part. The database is
     * fixed at 0, so no database index is taken from the client.
     */
    public static String handleEndpoint(String hostAndPorts) {
        if (hostAndPorts == null || hostAndPorts.isEmpty()) {
            hostAndPorts = "?";
        }
        long database = 0L;
        return EndpointFormatter.redisFormat(hostAndPorts, String.valueOf(database));
    }

    public static String getHostAndPorts(InvokeEvent event) {
        // With no arguments, the default Redis address localhost:6379 is returned.
        if (event.getMethodArgs() == null || event.getMethodArgs().length == 0) {
            return "localhost:6379";
        }

        if (event.getMethodArg(0) instanceof String) {
            if (event.getMethodArgs().length < 2) {
                //Jedis(String host)
                return event.getMethodArg(0) + ":6379";
            } else {
                //Jedis(String host, int port)
                return event.getMethodArg(0) + ":" + event.getMethodArg(1);
            }
        } else if (event.getMethodArg(0) instanceof URI) {
            //Jedis(URI uri)
            URI uri = (URI) event.getMethodArg(0);
            // URI.getPort returns -1 when the URI has no port, so a port-less URI yields
            // "host:-1".
            return uri.getHost() + ":" + uri.getPort();
        } else if (event.getMethodArg(0) instanceof JedisShardInfo) {
            //Jedis(JedisShardInfo jedisShardInfo)
            JedisShardInfo shardInfo = (JedisShardInfo) event.getMethodArg(0);
            return shardInfo.getHost() + ":" + shardInfo.getPort();
        } else if (event.getMethodArg(0) instanceof HostAndPort) {
            //Jedis(HostAndPort hostAndPort)
            HostAndPort hostAndPort = (HostAndPort) event.getMethodArg(0);
            return hostAndPort.getHost() + ":" + hostAndPort.getPort();
        } else if (event.getMethodArg(0) instanceof Set) {
            //JedisCluster(Set<HostAndPort> nodes)
            Set<HostAndPort> nodeSet = (Set<HostAndPort>) event.getMethodArg(0);
            List<String> nodes = new ArrayList<String>();
            for (HostAndPort node : nodeSet) {
                nodes.add(node.getHost() + ":" + node.getPort());
            }
            return EndpointFormatter.toHostAndPortString(nodes);
        } else {
            // Any other first argument is logged and reported as "?", the same marker
            // handleEndpoint uses for a missing endpoint.
            LOGGER.warn("method not supported, {}#{}", event.getClassName(), event.getMethodName());
            return "?";
        }
    }

}
