package com.navercorp.pinpoint.thrift.dto;

import java.util.List;

/**
 * Stand-in for the ARMS fork of pinpoint-thrift (not on Maven Central): a plain bean with only the
 * fields 004_sc sets; no thrift serialisation.
 */
public class TSpanStatBatch {
    private String agentEnv;
    private String agentId;
    private String licenseKey;
    private List<TSpanStatInfo> spanStatBatch;

    public String getAgentEnv() { return agentEnv; }
    public void setAgentEnv(String agentEnv) { this.agentEnv = agentEnv; }
    public String getAgentId() { return agentId; }
    public void setAgentId(String agentId) { this.agentId = agentId; }
    public String getLicenseKey() { return licenseKey; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
    public List<TSpanStatInfo> getSpanStatBatch() { return spanStatBatch; }
    public void setSpanStatBatch(List<TSpanStatInfo> spanStatBatch) { this.spanStatBatch = spanStatBatch; }
}
