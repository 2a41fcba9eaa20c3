package com.alibaba.csp.pts.util.formater;

import java.util.List;

/**
 * Endpoint strings for spans and rule lookups.
 */
public final class EndpointFormatter {

    private static final String REDIS_SCHEME = "redis://";

    private EndpointFormatter() {
    }

    /**
     * "redis://host:port[,host:port...]/db", e.g. "redis://127.0.0.1:6379/0". Redis route and check
     * rules are looked up by this string.
     */
    public static String redisFormat(String hostAndPorts, String db) {
        return REDIS_SCHEME + hostAndPorts + "/" + db;
    }

    public static String redisFormat(String hostAndPorts, int db) {
        return redisFormat(hostAndPorts, String.valueOf(db));
    }

    /**
     * Joins "host:port" items with commas, in the given order; null items are left out and no
     * items give "".
     */
    public static String toHostAndPortString(List<String> hostAndPorts) {
        StringBuilder builder = new StringBuilder();
        if (hostAndPorts == null) {
            return "";
        }
        for (String hostAndPort : hostAndPorts) {
            if (hostAndPort == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(hostAndPort);
        }
        return builder.toString();
    }
}
