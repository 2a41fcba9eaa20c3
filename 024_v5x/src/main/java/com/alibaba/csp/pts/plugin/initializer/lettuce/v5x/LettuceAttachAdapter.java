/*
 * Builds the endpoint string recorded on Redis clients from Lettuce connection URIs. Each URI
 * becomes a host:port node, and the node text goes to EndpointFormatter.redisFormat with a
 * database index. The single-URI form serves RedisClient, and the iterable form serves
 * RedisClusterClient.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.alibaba.csp.pts.util.formater.EndpointFormatter;

import io.lettuce.core.RedisURI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * 设置访问点的通用方法
 */
public class LettuceAttachAdapter {

    /**
     * 日志
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(LettuceAttachAdapter.class);

    /**
     * 获取访问点
     *
     * @param redisUri redis连接参数
     * @return 访问点
     */
    public static String getRpcEndpoint(RedisURI redisUri) {
        if (redisUri == null) {
            return "";
        }
        // For host redis-a, port 6379 and database 2, node becomes redis-a:6379, and redisFormat
        // receives it with 2.
        String node = String.format("%s:%s", redisUri.getHost(), redisUri.getPort());
        return EndpointFormatter.redisFormat(node, redisUri.getDatabase());
    }

    /**
     * 获取访问点
     *
     * @param redisUris redis连接参数
     * @return 访问点
     */
    public static String getRpcEndpoint(Iterable<RedisURI> redisUris) {
        if (redisUris == null) {
            return "";
        }
        List<String> nodes = new ArrayList<String>();
        Iterator<RedisURI> iterator = redisUris.iterator();
        while (iterator.hasNext()) {
            RedisURI redisUri = iterator.next();
            String node = String.format("%s:%s", redisUri.getHost(), redisUri.getPort());
            nodes.add(node);
        }
        String hostAndPort = EndpointFormatter.toHostAndPortString(nodes);
        // The cluster form always passes database 0, whatever the URIs hold; a null element in the
        // iterable fails at getHost.
        return EndpointFormatter.redisFormat(
                hostAndPort,
                0
        );
    }

}
