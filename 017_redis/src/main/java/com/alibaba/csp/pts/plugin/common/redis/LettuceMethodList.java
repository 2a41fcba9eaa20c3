/*
 * Holds a fixed list of Lettuce method names, built once at class load by joining
 * java.lang.Object-level names and the constructor marker with connection, setup, authentication
 * and database-selection method names, and excludes() hands back that combined list.
 */
package com.alibaba.csp.pts.plugin.common.redis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LettuceMethodList {

    private static final List<String> OBJECT_METHODS = Arrays.asList("clone", "equals", "finalize", "getClass",
            "hashCode", "notify", "notifyAll", "toString", "wait", "<init>", "setSkyWalkingDynamicField", "_$PINPOINT$_setEndPoint");

    private static final List<String> IGNORE_METHODS = Arrays.asList("dispatch", "getConnection", "setAutoFlushCommands",
            "setTimeout", "createMono", "createDissolvingFlux", "auth", "authAsync", "select",
            "selectAsync", "clientSetname", "command", "getStatefulConnection");

    /**
     * Declared after both source lists because static fields initialise in textual order; moved
     * above them, mergeList would get null lists and addAll would fail.
     */
    private static final List<String> EXCLUDE_METHODS = mergeList(OBJECT_METHODS, IGNORE_METHODS);


    /**
     * 获取不需要拦截的lettuce方法列表
     *
     */
    public static List<String> excludes() {
        return EXCLUDE_METHODS;
    }


    private static List<String> mergeList(List<String>... lists) {
        List<String> merge = new ArrayList<String>();
        if (lists == null || lists.length == 0) {
            return merge;
        }
        for (List<String> list : lists) {
            merge.addAll(list);
        }
        return merge;
    }

}
