package com.alibaba.csp.pts.model.config.route.sql.enums;

/**
 * How one column tells test data from real data.
 */
public enum DataOffsetCheckTypeEnum {

    /**
     * Numbers at or above the offset are test data.
     */
    LongOffset(1),

    /**
     * Text matching the pattern ("pt_%" prefix or "%_pt" suffix) is test data.
     */
    StringOffset(2);

    private final int value;

    DataOffsetCheckTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
