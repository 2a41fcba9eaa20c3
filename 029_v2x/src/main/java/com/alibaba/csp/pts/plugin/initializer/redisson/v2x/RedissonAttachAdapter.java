/*
 * Builds a Redis endpoint string from a Redisson Config by reading its server-config fields
 * through reflection. getEndpoint picks the first topology that is set, collects its addresses and
 * database, and normalizes each address through toHostAndPortString and getHostAndPort. Any piece
 * that is missing becomes "?", and the pair is formatted by EndpointFormatter.redisFormat.
 */
package com.alibaba.csp.pts.plugin.initializer.redisson.v2x;

import com.alibaba.csp.pts.util.formater.EndpointFormatter;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.redisson.config.Config;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class RedissonAttachAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedissonAttachAdapter.class);

    /**
     * Only this exact prefix is stripped from addresses; any other text passes through unchanged.
     */
    private static final String REDIS_URI_PREFIX = "redis://";

    /**
     * Returns null only for a null config; otherwise it returns the redisFormat result, with "?"
     * standing for an unknown host list or database.
     */
    public static String getEndpoint(Config config) {
        if (config == null) {
            return null;
        }

        String hostAndPorts = null;
        Object database = null;
        // A ClassCastException from the Collection casts below, or any other exception, lands in
        // the catch and keeps whatever hostAndPorts and database were set before it.
        try {
            Object singleServerConfig = ReflectUtil.getFieldValueQuietly(config, "singleServerConfig");
            Object sentinelServersConfig = ReflectUtil.getFieldValueQuietly(config, "sentinelServersConfig");
            Object masterSlaveServersConfig = ReflectUtil.getFieldValueQuietly(config, "masterSlaveServersConfig");
            Object clusterServersConfig = ReflectUtil.getFieldValueQuietly(config, "clusterServersConfig");
            Object replicatedServersConfig = ReflectUtil.getFieldValueQuietly(config, "replicatedServersConfig");

            // single 模式
            if (singleServerConfig != null) {
                Object singleAddress = ReflectUtil.getFieldValueQuietly(singleServerConfig, "address");
                hostAndPorts = toHostAndPortString(singleAddress);
                database = ReflectUtil.getFieldValueQuietly(singleServerConfig, "database");
            }
            // sentinel 模式
            else if (sentinelServersConfig != null) {
                Collection<Object> addresses = (Collection<Object>) ReflectUtil.getFieldValueQuietly(sentinelServersConfig, "sentinelAddresses");
                // Only the sentinel addresses are reported here, not the master they monitor.
                hostAndPorts = toHostAndPortString(addresses);
                database = ReflectUtil.getFieldValueQuietly(sentinelServersConfig, "database");
            }
            // master slave 模式
            else if (masterSlaveServersConfig != null) {
                Object masterAddress = ReflectUtil.getFieldValueQuietly(masterSlaveServersConfig, "masterAddress");
                Collection<Object> slaveAddresses = (Collection<Object>) ReflectUtil.getFieldValueQuietly(masterSlaveServersConfig, "slaveAddresses");
                List<Object> addresses = new ArrayList<Object>();
                if (masterAddress != null) {
                    addresses.add(masterAddress);
                }
                if (slaveAddresses != null) {
                    addresses.addAll(slaveAddresses);
                }
                hostAndPorts = toHostAndPortString(addresses);
                database = ReflectUtil.getFieldValueQuietly(masterSlaveServersConfig, "database");
            }
            // cluster 模式
            else if (clusterServersConfig != null) {
                Collection<Object> addresses = (Collection<Object>) ReflectUtil.getFieldValueQuietly(clusterServersConfig, "nodeAddresses");
                hostAndPorts = toHostAndPortString(addresses);
                // Cluster mode reports database 0 instead of reading a field, matching Redis
                // Cluster's use of database 0 only.
                database = 0;
            }
            // replica 模式
            else if (replicatedServersConfig != null) {
                Collection<Object> addresses = (Collection<Object>) ReflectUtil.getFieldValueQuietly(replicatedServersConfig, "nodeAddresses");
                hostAndPorts = toHostAndPortString(addresses);
                database = ReflectUtil.getFieldValueQuietly(replicatedServersConfig, "database");
            }
        }catch (Exception e){
            LOGGER.warn("unsupported redisson version.");
            LOGGER.warn(e.getMessage(), e);
        }

        // isEmpty covers null, when no topology was set or reading failed, as well as an empty
        // string.
        if (StringUtils.isEmpty(hostAndPorts)) {
            hostAndPorts = "?";
        }
        if (database == null) {
            database = "?";
        }

        // String.valueOf turns an Integer database such as 0 into "0"; the "?" placeholder passes
        // through unchanged.
        return EndpointFormatter.redisFormat(hostAndPorts, String.valueOf(database));
    }

    /**
     * Accepts a single address or a Collection; null entries and entries mapped to null are
     * dropped, and the rest are passed to EndpointFormatter.toHostAndPortString in iteration
     * order.
     */
    private static String toHostAndPortString(Object address) {
        if (address == null) {
            return null;
        }

        if (!(address instanceof Collection)) {
            return getHostAndPort(address);
        }

        List<String> hostAndPorts = new ArrayList<String>();
        Collection<Object> addressCollection = (Collection<Object>) address;
        for (Object obj : addressCollection) {
            String hostAndPort = getHostAndPort(obj);
            if (hostAndPort != null) {
                hostAndPorts.add(hostAndPort);
            }
        }

        return EndpointFormatter.toHostAndPortString(hostAndPorts);
    }

    private static String getHostAndPort(Object address) {
        if (address == null) {
            return null;
        }

        if (address instanceof String) {
            String addr = (String) address;
            if (!addr.startsWith(REDIS_URI_PREFIX)) {
                return addr;
            } else {
                return addr.substring(REDIS_URI_PREFIX.length());
            }
        } else if (address instanceof URI) {
            URI addr = (URI) address;
            return addr.getHost() + ":" + addr.getPort();
        } else {
            // Any type that is not a String or URI goes through its String.valueOf text, with the
            // same prefix handling as the String branch.
            String addr = String.valueOf(address);
            if (!addr.startsWith(REDIS_URI_PREFIX)) {
                return addr;
            } else {
                return addr.substring(REDIS_URI_PREFIX.length());
            }
        }
    }

}
