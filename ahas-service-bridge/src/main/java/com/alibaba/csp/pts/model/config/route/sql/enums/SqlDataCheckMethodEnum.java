package com.alibaba.csp.pts.model.config.route.sql.enums;

/**
 * How SQL column values are checked for mixed test and real data.
 */
public enum SqlDataCheckMethodEnum {

    /**
     * Column values against a numeric offset or a prefix/suffix pattern (SqlColumnOffsetCheckRule).
     */
    ColumnOffsetCheck(1);

    private final int value;

    SqlDataCheckMethodEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
