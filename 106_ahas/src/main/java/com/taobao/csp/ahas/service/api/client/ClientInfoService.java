package com.taobao.csp.ahas.service.api.client;

import com.taobao.csp.ahas.service.component.AgwProductCode;

import java.util.List;
import java.util.Map;

/**
 * Identity of this agent and where its gateway is.
 */
public interface ClientInfoService {

    String getVpcId();

    String getSwitchId();

    String getPid();

    String getAppName();

    String getAppType();

    /**
     * 1 when the Sentinel plugin group is switched off, else 0.
     */
    Integer getSentinalDisable();

    String getAhasAppName();

    String getHostIp();

    String getPrivateIp();

    List<String> getIps();

    Map<String, String> getSystemProperties();

    List<String> getJvmArgs();

    String getInstanceId();

    /**
     * The id the gateway gave this agent for the product, null before the product connected.
     */
    String getAid(AgwProductCode productCode);

    /**
     * @return the id held before
     */
    String setAid(AgwProductCode productCode, String aid);

    String getAcmEndpoint();

    String getGatewayHost();

    int getGatewayPort();

    String getUserId();

    /**
     * @return the user id held before
     */
    String setUserId(String userId);

    String getNamespace();

    String getType();

    String getHostname();

    int getDeviceType();

    String getTid();

    void setTid(String tid);

    String getVersion(AgwProductCode productCode);

    String getLicense();

    String getMseLicense();

    boolean isPrivate();

    String getRegionId();

    String getAhasEnv();

    String getExtensionInfo();

    int getTimeoutMs();

    /**
     * Milliseconds between two heartbeats.
     */
    int getHeartbeatRate();

    /**
     * @return true if the type changed
     */
    boolean updateAppType(int appType);
}
