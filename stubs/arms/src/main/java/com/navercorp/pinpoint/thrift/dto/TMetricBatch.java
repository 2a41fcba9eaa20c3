package com.navercorp.pinpoint.thrift.dto;

import java.util.List;

/**
 * Stand-in for the ARMS fork of pinpoint-thrift (not on Maven Central): a plain bean with only the
 * fields 004_sc sets; no thrift serialisation.
 */
public class TMetricBatch {
    private long timestamp;
    private String agentEnv;
    private String agentId;
    private String licenseKey;
    private List<TMetric> metrics;

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getAgentEnv() { return agentEnv; }
    public void setAgentEnv(String agentEnv) { this.agentEnv = agentEnv; }
    public String getAgentId() { return agentId; }
    public void setAgentId(String agentId) { this.agentId = agentId; }
    public String getLicenseKey() { return licenseKey; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
    public List<TMetric> getMetrics() { return metrics; }
    public void setMetrics(List<TMetric> metrics) { this.metrics = metrics; }
}
