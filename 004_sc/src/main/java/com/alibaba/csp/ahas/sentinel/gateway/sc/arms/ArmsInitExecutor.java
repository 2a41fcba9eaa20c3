/*
 * Waits until the AHAS client info service reports a user id, then builds an agent description
 * with the app name, the "AHAS" environment and a license key derived from that user id. It
 * submits that description once through ArmsDataSender. The loop polls every three seconds and
 * ends after that single submission, on interrupt, or when stop is called from another thread.
 */
package com.alibaba.csp.ahas.sentinel.gateway.sc.arms;

import com.alibaba.csp.ahas.sentinel.AhasGlobalContext;
import com.alibaba.csp.sentinel.arms.ArmsDataSender;
import com.alibaba.csp.sentinel.arms.ArmsKeyGeneratorUtil;
import com.alibaba.csp.sentinel.log.RecordLog;
import com.alibaba.csp.sentinel.util.AppNameUtil;
import com.navercorp.pinpoint.thrift.dto.TAgentInfo;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Submit initial data to ArmsDataSender.
 *
 */
public class ArmsInitExecutor implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArmsInitExecutor.class);

    private final ArmsDataSender armsDataSender = ArmsDataSender.getInstance();

    /**
     * Volatile so that a stop call made from another thread is seen by the polling loop.
     */
    private volatile boolean running = true;

    @Override
    public void run() {
        while (running) {
            try {
                if (AhasGlobalContext.getClientInfoService() == null
                    || AhasGlobalContext.getClientInfoService().getUserId() == null) {
                    // The continue still runs the finally block, so a service that is not ready is
                    // rechecked every three seconds rather than in a busy spin.
                    continue;
                }
                TAgentInfo agentInfo = new TAgentInfo();
                agentInfo.setAppName(AppNameUtil.getAppName());
                agentInfo.setAgentEnv("AHAS");
                agentInfo.setLicenseKey(ArmsKeyGeneratorUtil.genArmsLicenseKey(
                    AhasGlobalContext.getClientInfoService().getUserId()));
                if (!armsDataSender.sendInitialData(agentInfo)) {
                    LOGGER.error("Failed to initialize data for ARMS sender");
                    RecordLog.warn("[ArmsInitExecutor] Failed to initialize data for ARMS sender");
                }
                RecordLog.info("[ArmsInitExecutor] ArmsDataSender sendInitialData task submitted");
                // Cleared whether or not the send reported success, so only one submission is
                // attempted per run.
                running = false;
            } finally {
                try {
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop instead of being swallowed.
                    running = false;
                }
            }
        }
    }

    public void stop() {
        running = false;
    }
}
