package com.navercorp.pinpoint.thrift.dto;

/**
 * Stand-in for the ARMS fork of pinpoint-thrift (not on Maven Central): a plain bean with only the
 * fields 004_sc sets; no thrift serialisation.
 */
public class TAgentInfo {
    private String appName;
    private String agentEnv;
    private String licenseKey;

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getAgentEnv() { return agentEnv; }
    public void setAgentEnv(String agentEnv) { this.agentEnv = agentEnv; }
    public String getLicenseKey() { return licenseKey; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
}
