/*
 * Holds a fixed-size list of seven Tablestore client operation names, covering single-row and
 * batch calls, and hands it out through getMethods.
 */
package com.alibaba.csp.pts.plugin.common.tablestore;

import java.util.Arrays;
import java.util.List;

/**
 * 同步接口列表
 */
public class SyncClientMethodList {

    private static final List<String> METHODS;

    static {
        METHODS = Arrays.asList(
                //单行数据接口：
                "getRow",
                "putRow",
                "updateRow",
                "deleteRow",

                //批量数据接口：
                "batchGetRow",
                "batchWriteRow",
                "getRange"
        );
    }

    /**
     * Returns the shared list itself, so every caller sees the same instance, and add or remove on
     * it throws.
     */
    public static List<String> getMethods() {
        return METHODS;
    }


}
