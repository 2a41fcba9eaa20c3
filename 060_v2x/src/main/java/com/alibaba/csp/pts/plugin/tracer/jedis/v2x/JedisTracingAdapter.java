/*
 * Builds the strings the tracing handler attaches to spans. One is an endpoint made from a client
 * string and a database index. The other is an API label taken either from the target class and
 * method name or from a Redis command and its first key.
 */
package com.alibaba.csp.pts.plugin.tracer.jedis.v2x;

import com.alibaba.csp.pts.util.formater.EndpointFormatter;
import com.alibaba.csp.pts.util.formater.ParameterFormatter;
import com.alibaba.csp.pts.util.redis.CommandParser;
import com.alibaba.csp.pts.util.redis.CommandParserFactory;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

import redis.clients.jedis.BinaryJedis;
import redis.clients.jedis.BinaryJedisCluster;
import redis.clients.jedis.Protocol;

public class JedisTracingAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(JedisTracingAdapter.class);

    /**
     * Get rpc endpoint
     */
    public static String getRpcEndpoint(InvokeEvent ie) {
        Object target = ie.getTarget();

        // The client string comes from a String field value read through PTSFieldAccessor.
        String jedisClientString = PTSFieldAccessor.getFieldValue(ie.getTarget(), String.class);
        // A null or empty value becomes "?" so the endpoint always has a host part.
        if (jedisClientString == null || jedisClientString.isEmpty()) {
            jedisClientString = "?";
        }

        Object dbIndex = null;
        // Redis
        if (ie.getTarget() instanceof BinaryJedis) {
            // For a single-node client, the index is whatever BinaryJedis.getDB() reports for the
            // current connection.
            dbIndex = ((BinaryJedis) target).getDB();
        }
        // RedisCluster
        else if (ie.getTarget() instanceof BinaryJedisCluster) {
            // the DB index of Redis cluster always be 0
            dbIndex = 0L;
        }

        // This branch is reached when the target is neither type, for example when it is null. The
        // endpoint is then built with "?" as the database index.
        if (dbIndex == null) {
            dbIndex = "?";
        }

        return EndpointFormatter.redisFormat(jedisClientString, String.valueOf(dbIndex));
    }

    /**
     * Get rpc api by invoke event
     * eg. "BinaryJedis#del"
     */
    public static String getRpcApi(InvokeEvent ie) {
        // For example, a call to del on a Jedis instance yields "Jedis#del", because the runtime
        // class's simple name is used. When there is no target, the event's class name is used
        // instead.
        StringBuilder sb = new StringBuilder();

        // class name
        if (ie.getTarget() != null) {
            sb.append(ie.getTarget().getClass().getSimpleName());
        } else {
            sb.append(ie.getClassName());
        }

        // method name
        sb.append("#").append(ie.getMethodName());

        return sb.toString();
    }

    /**
     * Get rpc api by command and method args
     * eg. <COMMAND> [KEY]
     */
    public static String getRpcApi(Protocol.Command command, Object[] methodArgs) {
        // For example, for SET where the parser reports key index 0, the result is "SET" followed
        // by the formatted first argument. When the index list is null or empty, the result is
        // just "SET".
        StringBuilder sb = new StringBuilder();

        // COMMAND is required
        sb.append(command.name());

        // KEY is optional
        CommandParser parser = CommandParserFactory.getParser(command.name());
        // Only the first reported key index is used, and it must lie within methodArgs.
        List<Integer> indexList = parser.keyIndex(command.name(), methodArgs);
        if (indexList != null && indexList.size() > 0) {
            sb.append(" ").append(ParameterFormatter.format(methodArgs[indexList.get(0)]));
        }

        return sb.toString();
    }
}
