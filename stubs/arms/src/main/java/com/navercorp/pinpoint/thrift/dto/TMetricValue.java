package com.navercorp.pinpoint.thrift.dto;

/**
 * Stand-in for the ARMS fork of pinpoint-thrift (not on Maven Central): a plain bean with only the
 * fields 004_sc sets; no thrift serialisation.
 */
public class TMetricValue {
    /** Like the thrift union, exactly one of these is set. */
    private Long longValue;
    private String stringValue;
    private Integer intValue;

    public static TMetricValue longValue(long value) {
        TMetricValue v = new TMetricValue();
        v.longValue = value;
        return v;
    }

    public static TMetricValue stringValue(String value) {
        TMetricValue v = new TMetricValue();
        v.stringValue = value;
        return v;
    }

    public static TMetricValue intValue(int value) {
        TMetricValue v = new TMetricValue();
        v.intValue = value;
        return v;
    }

    public Long getLongValue() { return longValue; }
    public String getStringValue() { return stringValue; }
    public Integer getIntValue() { return intValue; }
}
