/*
 * Periodically converts Sentinel's per-second statistics for every cluster node into ARMS
 * span-stat batches and sends them. After a 30-second startup wait it checks for an agent id.
 * Without one it stops the paired ArmsInitExecutor and ends; otherwise it loops every 30 seconds
 * through sendSpanStatData. buildSpanStatInfos keeps lastFetchTime as a watermark so each
 * completed second is read once, and it drops seconds with no activity.
 */
package com.alibaba.csp.ahas.sentinel.gateway.sc.arms;

import com.alibaba.csp.ahas.sentinel.AhasGlobalContext;
import com.alibaba.csp.sentinel.arms.ArmsCallbackContext;
import com.alibaba.csp.sentinel.arms.ArmsDataSender;
import com.alibaba.csp.sentinel.arms.ArmsKeyGeneratorUtil;
import com.alibaba.csp.sentinel.node.ClusterNode;
import com.alibaba.csp.sentinel.node.metric.MetricNode;
import com.alibaba.csp.sentinel.slotchain.ResourceWrapper;
import com.alibaba.csp.sentinel.slots.clusterbuilder.ClusterBuilderSlot;
import com.alibaba.csp.sentinel.util.TimeUtil;
import com.navercorp.pinpoint.thrift.dto.TMetric;
import com.navercorp.pinpoint.thrift.dto.TMetricValue;
import com.navercorp.pinpoint.thrift.dto.TSpanStatBatch;
import com.navercorp.pinpoint.thrift.dto.TSpanStatInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送流控统计数据到arms
 *
 */
public class ArmsMetricSenderExecutor implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArmsMetricSenderExecutor.class);

    private ArmsDataSender armsDataSender = ArmsDataSender.getInstance();

    private ArmsInitExecutor initExecutor;

    /**
     * Timestamp of the newest per-second node already consumed, shared across all resources; -1
     * means nothing has been read yet, so the first pass takes every completed second that
     * rawMetricsInMin returns.
     */
    private volatile long lastFetchTime = -1;

    public ArmsMetricSenderExecutor(ArmsInitExecutor initExecutor) {
        this.initExecutor = initExecutor;
    }

    @Override
    public void run() {
        try {
            // An interrupt here is only logged, and the agent id check still follows.
            TimeUnit.SECONDS.sleep(30);
        } catch (InterruptedException e) {
            LOGGER.warn("arms metric sender thread interrupted.");
        }

        if (ArmsCallbackContext.getAgentId() == null) {
            initExecutor.stop();
            return;
        }

        // The loop has no exit; an interrupt is logged and the next round starts.
        while (true) {
            sendSpanStatData();
            try {
                TimeUnit.SECONDS.sleep(30);
            } catch (InterruptedException e) {
                LOGGER.warn("thread interrupted.", e);
            }
        }
    }

    private void sendSpanStatData() {
        try {
            TSpanStatBatch statBatch = new TSpanStatBatch();
            statBatch.setAgentEnv("AHAS");
            statBatch.setAgentId(ArmsCallbackContext.getAgentId());
            statBatch.setLicenseKey(ArmsKeyGeneratorUtil.genArmsLicenseKey(
                AhasGlobalContext.getClientInfoService().getUserId()));

            List<TSpanStatInfo> statInfoList = buildSpanStatInfos();
            // An empty list means no second since the last fetch had traffic, so nothing is sent.
            if (statInfoList.size() == 0) {
                return;
            }
            statBatch.setSpanStatBatch(statInfoList);
            armsDataSender.sendSpanStatData(statBatch);
        } catch (Exception e) {
            LOGGER.error("send metric data to arms failed.", e);
        }
    }

    private List<TSpanStatInfo> buildSpanStatInfos() {
        List<TSpanStatInfo> statInfoList = new ArrayList<>();
        long currentTime = TimeUtil.currentTimeMillis();
        // Truncates to the start of the current second, e.g. 12,345,678 becomes 12,345,000, so the
        // still-filling current second fails the strict less-than test in isNodeInTime.
        currentTime = currentTime - currentTime % 1000;
        // Accumulated locally and stored only after all resources are scanned, so every resource
        // in this pass is compared against the same earlier watermark.
        long newLastFetchTime =  lastFetchTime;
        for (Map.Entry<ResourceWrapper, ClusterNode> entry : ClusterBuilderSlot.getClusterNodeMap().entrySet()) {
            String resource = entry.getKey().getName();
            List<MetricNode> metricList = entry.getValue().rawMetricsInMin(null);
            for (MetricNode node : metricList) {
                if (!isNodeInTime(node, currentTime)) {
                    continue;
                }
                // The watermark advances even for idle seconds, which are skipped just below, so
                // they are not examined again. For example, with a watermark of 5,000 and a
                // current time of 8,000, the nodes at 6,000 and 7,000 are taken and the watermark
                // becomes 7,000.
                newLastFetchTime = Math.max(newLastFetchTime, node.getTimestamp());
                if (!isResourceAccess(node)) {
                    continue;
                }
                TSpanStatInfo statInfo = new TSpanStatInfo();
                statInfo.setPid(ArmsCallbackContext.getAgentId());
                statInfo.setRpc(resource);
                statInfo.setTimestamp(node.getTimestamp());
                statInfo.setMetrics(convertSentinelMetric2TMetric(node));
                statInfoList.add(statInfo);
            }
        }
        lastFetchTime = newLastFetchTime;
        return statInfoList;
    }

    private boolean isNodeInTime(MetricNode node, long currentTime) {
        return node.getTimestamp() > lastFetchTime && node.getTimestamp() < currentTime;
    }

    private boolean isResourceAccess(MetricNode node) {
        // A second counts as accessed when any one of the five counters is non-zero.
        if (node.getPassQps() == 0 && node.getBlockQps() == 0 && node.getSuccessQps() == 0
                && node.getExceptionQps() == 0 && node.getRt() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Produces five metrics in a fixed order: passQps, blockQps, successQps, exceptionQps and rt.
     */
    private List<TMetric> convertSentinelMetric2TMetric(MetricNode node) {
        List<TMetric> metrics = new ArrayList<>();
        TMetric pQpsMetric = new TMetric();
        pQpsMetric.setKey("passQps");
        pQpsMetric.setValue(TMetricValue.longValue(node.getPassQps()));
        TMetric bQpsMetric = new TMetric();
        bQpsMetric.setKey("blockQps");
        bQpsMetric.setValue(TMetricValue.longValue(node.getBlockQps()));
        TMetric sQpsMetric = new TMetric();
        sQpsMetric.setKey("successQps");
        sQpsMetric.setValue(TMetricValue.longValue(node.getSuccessQps()));
        TMetric eQpsMetric = new TMetric();
        eQpsMetric.setKey("exceptionQps");
        eQpsMetric.setValue(TMetricValue.longValue(node.getExceptionQps()));
        TMetric rtMetric = new TMetric();
        rtMetric.setKey("rt");
        rtMetric.setValue(TMetricValue.longValue(node.getRt()));
        metrics.add(pQpsMetric);
        metrics.add(bQpsMetric);
        metrics.add(sQpsMetric);
        metrics.add(eQpsMetric);
        metrics.add(rtMetric);
        return metrics;
    }
}
