/*
 * Builds the descriptive strings the Jedis plugins attach to an intercepted call: an endpoint made
 * from a String field read from the target plus its selected database, and an API name taken from
 * the Redis command. The route handler looks up rules by the endpoint, and the tracing handler
 * records the API name.
 */
package com.alibaba.csp.pts.plugin.router.jedis.v2x;

import com.alibaba.csp.pts.util.formater.EndpointFormatter;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.Protocol;

public class JedisRouteAdapter {

    public static String getRpcEndpoint(InvokeEvent invokeEvent) {
        String hostAndPorts = PTSFieldAccessor.getFieldValue(invokeEvent.getTarget(), String.class);
        if (hostAndPorts == null || hostAndPorts.isEmpty()) {
            hostAndPorts = "?";
        }

        // Only a BinaryClient target exposes getDB; any other target, or a null result, falls back
        // to "?", as a missing host string does.
        Object database = null;
        if (invokeEvent.getTarget() instanceof BinaryClient) {
            database = ((BinaryClient)invokeEvent.getTarget()).getDB();
        }

        if (database == null) {
            database = "?";
        }

        return EndpointFormatter.redisFormat(hostAndPorts, String.valueOf(database));
    }

    public static String getRpcApi(Protocol.Command command, byte[][] args) {
        return command.name();
    }
}
