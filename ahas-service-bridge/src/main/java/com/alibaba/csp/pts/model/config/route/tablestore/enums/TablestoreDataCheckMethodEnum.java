package com.alibaba.csp.pts.model.config.route.tablestore.enums;

/**
 * How Tablestore rows are checked for mixed test and real data.
 */
public enum TablestoreDataCheckMethodEnum {

    /**
     * Numeric column values against an offset (TablestoreColumnOffsetCheckRule).
     */
    ColumnOffsetCheck(1);

    private final int value;

    TablestoreDataCheckMethodEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
