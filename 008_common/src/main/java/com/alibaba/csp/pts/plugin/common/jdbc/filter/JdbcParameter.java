/*
 * Holds one value bound to a statement; the constructor chosen makes it positional (1-based index,
 * no name) or named (index -1).
 */
package com.alibaba.csp.pts.plugin.common.jdbc.filter;

/**
 * Statement 上设置的一个参数，按位置(从1开始)或按名称(CallableStatement)设置
 */
public class JdbcParameter {
    /**
     * 按名称设置的参数没有位置，为 -1
     */
    private final int index;
    private final String name;
    /**
     * Stored as passed, null included.
     */
    private final Object value;

    public JdbcParameter(int index, Object value) {
        this.index = index;
        this.name = null;
        this.value = value;
    }

    public JdbcParameter(String name, Object value) {
        this.index = -1;
        this.name = name;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }
}
