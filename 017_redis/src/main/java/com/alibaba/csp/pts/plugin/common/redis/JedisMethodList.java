/*
 * Holds the method names the Jedis interception leaves alone: java.lang.Object members, the
 * constructor and agent-injected setters, then connection handling and administrative calls.
 * excludes hands out one merged list built when the class loads.
 */
package com.alibaba.csp.pts.plugin.common.redis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the names of Jedis methods that are never intercepted: java.lang.Object members,
 * tracing-agent injected setters, and connection housekeeping and admin calls that are not data
 * commands.
 */
public class JedisMethodList {

    private static final List<String> OBJECT_METHODS = Arrays.asList("clone", "equals", "finalize", "getClass",
            "hashCode", "notify", "notifyAll", "toString", "wait", "<init>", "setSkyWalkingDynamicField", "_$PINPOINT$_setEndPoint");

    private static final List<String> IGNORE_METHODS = Arrays.asList("connect", "disconnect", "close", "resetState",
            "isConnected", "getClient", "getDB", "getClusterNodes", "setDataSource", "checkIsInMultiOrPipeline",
            "getTupledSet", "getParams", "getParamsWithBinary", "multi", "pipelined", "auth", "select", "ping", "echo",
            "quit", "asking", "readonly", "clientSetname", "clientGetname", "info", "time", "sync", "monitor");

    /**
     * Must stay after both lists: static fields initialise in textual order, and merging before
     * them would pass null lists to addAll and fail. Entries keep their order and duplicates are
     * not removed.
     */
    private static final List<String> EXCLUDE_METHODS = mergeList(OBJECT_METHODS, IGNORE_METHODS);

    /**
     * 获取不需要拦截的jedis方法列表
     *
     */
    public static List<String> excludes() {
        // The same mutable ArrayList goes to every caller, so a change made through one reference
        // is seen by all.
        return EXCLUDE_METHODS;
    }

    private static List<String> mergeList(List<String>... lists) {
        // A plain ArrayList, so a contains lookup scans all entries.
        List<String> merge = new ArrayList<String>();
        for (List<String> list : lists) {
            merge.addAll(list);
        }
        return merge;
    }

}
