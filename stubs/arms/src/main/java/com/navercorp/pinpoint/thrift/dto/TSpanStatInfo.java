package com.navercorp.pinpoint.thrift.dto;

import java.util.List;

/**
 * Stand-in for the ARMS fork of pinpoint-thrift (not on Maven Central): a plain bean with only the
 * fields 004_sc sets; no thrift serialisation.
 */
public class TSpanStatInfo {
    private String pid;
    private String rpc;
    private long timestamp;
    private List<TMetric> metrics;

    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
    public String getRpc() { return rpc; }
    public void setRpc(String rpc) { this.rpc = rpc; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public List<TMetric> getMetrics() { return metrics; }
    public void setMetrics(List<TMetric> metrics) { this.metrics = metrics; }
}
