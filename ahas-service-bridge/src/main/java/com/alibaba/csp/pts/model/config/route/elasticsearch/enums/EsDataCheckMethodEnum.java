package com.alibaba.csp.pts.model.config.route.elasticsearch.enums;

/**
 * How Elasticsearch documents are checked for mixed test and real data.
 */
public enum EsDataCheckMethodEnum {

    /**
     * Numeric field values against an offset (EsFieldOffsetCheckRule).
     */
    FieldOffsetCheck(1);

    private final int value;

    EsDataCheckMethodEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
