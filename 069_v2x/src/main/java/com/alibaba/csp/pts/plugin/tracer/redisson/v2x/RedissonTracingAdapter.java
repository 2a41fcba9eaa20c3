/*
 * Derives span attributes from Redisson objects: the API name from a command and its arguments,
 * and the endpoint from the command service's connection manager.
 */
package com.alibaba.csp.pts.plugin.tracer.redisson.v2x;

import com.alibaba.csp.pts.util.formater.ParameterFormatter;
import com.alibaba.csp.pts.util.redis.CommandParser;
import com.alibaba.csp.pts.util.redis.CommandParserFactory;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;

import java.util.List;

import org.redisson.client.protocol.RedisCommand;
import org.redisson.command.CommandAsyncService;
import org.redisson.connection.ConnectionManager;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class RedissonTracingAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedissonTracingAdapter.class);
   
    /**
     * Returns the command name, followed by a space and the formatted first key when the parser
     * for that command reports key positions. For example, GET with keyIndex [0] gives GET
     * followed by the formatted commandArgs[0], and a command with no key indices gives its name
     * alone.
     */
    public static String getRpcApi(RedisCommand command, Object[] commandArgs) {
        final StringBuilder sb = new StringBuilder();
        sb.append(command.getName());
        CommandParser commandParser = CommandParserFactory.getParser(command.getName());
        List<Integer> keyIndex = commandParser.keyIndex(command.getName(), commandArgs);
        if (keyIndex != null && keyIndex.size() > 0) {
            sb.append(" ").append(ParameterFormatter.format(commandArgs[keyIndex.get(0)]));
        }
        return sb.toString();
    }
    
    public static String getRpcEndpoint(CommandAsyncService bean) {
        ConnectionManager connectionManager = bean.getConnectionManager();
        return (String)PTSFieldAccessor.getFieldValue(connectionManager, String.class);
    }
}
