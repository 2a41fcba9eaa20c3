package com.navercorp.pinpoint.thrift.dto;

/**
 * Stand-in for the ARMS fork of pinpoint-thrift (not on Maven Central): a plain bean with only the
 * fields 004_sc sets; no thrift serialisation.
 */
public class TMetric {
    private String key;
    private TMetricValue value;

    public TMetric() {}

    public TMetric(String key, TMetricValue value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public TMetricValue getValue() { return value; }
    public void setValue(TMetricValue value) { this.value = value; }
}
