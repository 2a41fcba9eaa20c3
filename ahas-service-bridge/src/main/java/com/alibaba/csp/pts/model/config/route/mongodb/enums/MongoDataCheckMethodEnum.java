package com.alibaba.csp.pts.model.config.route.mongodb.enums;

/**
 * How MongoDB documents are checked for mixed test and real data.
 */
public enum MongoDataCheckMethodEnum {

    /**
     * Numeric field values against an offset (MongoFieldOffsetCheckRule).
     */
    FieldOffsetCheck(1);

    private final int value;

    MongoDataCheckMethodEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
