/*
 * Keeps a fixed set of upper-case Redis command names, mostly connection, server-administration,
 * replication and cluster commands, and returns it through excludes().
 */
package com.alibaba.csp.pts.plugin.common.redis;

import java.util.HashSet;
import java.util.Set;

public class RedisCommandList {

    private static final Set<String> IGNORE_COMMANDS = asSet("AUTH", "ECHO", "PING", "QUIT", "READONLY",
            "READWRITE", "SELECT", "SWAPDB", "BGREWRITEAOF", "BGSAVE",
            "CLIENT", "COMMAND", "CONFIG", "DBSIZE", "DEBUG", "FLUSHALL",
            "FLUSHDB", "INFO", "MYID", "LASTSAVE", "ROLE", "MONITOR", "SAVE",
            "SHUTDOWN", "SLAVEOF", "SLOWLOG", "SYNC", "TIME", "WAIT", "SENTINEL",
            "ASKING", "CLUSTER");

    /**
     * 获取不需要拦截的redis命令
     *
     */
    public static Set<String> excludes() {
        return IGNORE_COMMANDS;
    }


    /**
     * Copies the varargs into a HashSet, so duplicates collapse and lookups stay case-sensitive;
     * null or empty input gives an empty set.
     */
    private static Set<String> asSet(String... elements) {
        Set<String> merge = new HashSet<String>();
        if (elements == null || elements.length == 0) {
            return merge;
        }
        for (String element : elements) {
            merge.add(element);
        }
        return merge;
    }

}
