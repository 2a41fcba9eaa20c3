/*
 * Wraps the gateway component's client information service as a lifecycle-managed service for the
 * Java agent. The constructor fetches the delegate once from AgwComponentManager, and each
 * ClientInfoService method passes its arguments to it and returns its result unchanged. doStart
 * initializes the delegate with the "JAVA_AGENT" tag and this class's loader. Values such as IDs,
 * the gateway host and port, the licenses and each product's aid all come from the delegate's
 * state; this class stores none of them.
 */
package com.taobao.csp.ahas.service.client;

import com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.taobao.csp.ahas.service.api.service.AbstractService;
import com.taobao.csp.ahas.service.api.service.OrderConstants;
import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.component.AgwComponentManager;
import com.taobao.csp.ahas.service.component.AgwProductCode;
import com.taobao.csp.ahas.service.exception.AhasClientException;
import com.taobao.csp.ahas.service.init.AhasInitFunc;

import java.util.List;
import java.util.Map;

/**
 * The Order annotation places this service by OrderConstants.CLIENT_INFO_SERVICE among the ordered
 * services.
 */
@Order(OrderConstants.CLIENT_INFO_SERVICE)
public class AgentClientInfoService extends AbstractService implements ClientInfoService {

    /**
     * Set only in the constructor, so a component that the manager holds later is never picked up
     * by this instance.
     */
    private ClientInfoService clientInfoService;

    public AgentClientInfoService() {
        super("AgentClientInfoService");
        // This runs during construction, so AgwComponentManager must already hold a component; if
        // getAgwComponent returns null, this line throws a NullPointerException and the service is
        // never built.
        clientInfoService = AgwComponentManager.getAgwComponent().getClientInfoService();
    }

    @Override
    public String getVpcId() {
        return this.clientInfoService.getVpcId();
    }

    @Override
    public String getSwitchId() {
        return this.clientInfoService.getSwitchId();
    }

    @Override
    public String getPid() {
        return this.clientInfoService.getPid();
    }

    @Override
    public String getAppName() {
        return this.clientInfoService.getAppName();
    }

    @Override
    public String getAppType() {
        return this.clientInfoService.getAppType();
    }

    @Override
    public Integer getSentinalDisable() {
        return this.clientInfoService.getSentinalDisable();
    }

    @Override
    public String getAhasAppName() {
        return this.clientInfoService.getAhasAppName();
    }

    @Override
    public String getHostIp() {
        return this.clientInfoService.getHostIp();
    }

    @Override
    public String getPrivateIp() {
        return this.clientInfoService.getPrivateIp();
    }

    @Override
    public List<String> getIps() {
        return this.clientInfoService.getIps();
    }

    @Override
    public Map<String, String> getSystemProperties() {
        return this.clientInfoService.getSystemProperties();
    }

    @Override
    public List<String> getJvmArgs() {
        return this.clientInfoService.getJvmArgs();
    }

    @Override
    public String getInstanceId() {
        return this.clientInfoService.getInstanceId();
    }

    /**
     * The product code selects which product's aid the delegate returns, so two products can hold
     * different aids at the same time.
     */
    @Override
    public String getAid(AgwProductCode productCode) {
        return this.clientInfoService.getAid(productCode);
    }

    /**
     * The aid is stored per product code in the delegate, and the returned string is whatever the
     * delegate's setAid returns.
     */
    @Override
    public String setAid(AgwProductCode productCode, String aid) {
        return this.clientInfoService.setAid(productCode, aid);
    }

    @Override
    public String getAcmEndpoint() {
        return this.clientInfoService.getAcmEndpoint();
    }

    @Override
    public String getGatewayHost() {
        return this.clientInfoService.getGatewayHost();
    }

    @Override
    public int getGatewayPort() {
        return this.clientInfoService.getGatewayPort();
    }

    @Override
    public String getUserId() {
        return this.clientInfoService.getUserId();
    }

    @Override
    public String setUserId(String userId) {
        // Updates the user id in the delegate's state, which later getUserId calls then read.
        return this.clientInfoService.setUserId(userId);
    }

    @Override
    public String getNamespace() {
        return this.clientInfoService.getNamespace();
    }

    @Override
    public String getType() {
        return this.clientInfoService.getType();
    }

    @Override
    public String getHostname() {
        return this.clientInfoService.getHostname();
    }

    @Override
    public int getDeviceType() {
        return this.clientInfoService.getDeviceType();
    }

    @Override
    public String getTid() {
        return this.clientInfoService.getTid();
    }

    @Override
    public void setTid(String tid) {
        // The thread id is kept by the delegate; this class holds no copy of it.
        this.clientInfoService.setTid(tid);
    }

    @Override
    public String getVersion(AgwProductCode productCode) {
        return this.clientInfoService.getVersion(productCode);
    }

    @Override
    public String getLicense() {
        return this.clientInfoService.getLicense();
    }

    @Override
    public String getMseLicense() {
        return this.clientInfoService.getMseLicense();
    }

    @Override
    public boolean isPrivate() {
        return this.clientInfoService.isPrivate();
    }

    @Override
    public String getRegionId() {
        return this.clientInfoService.getRegionId();
    }

    @Override
    public String getAhasEnv() {
        return this.clientInfoService.getAhasEnv();
    }

    @Override
    public String getExtensionInfo() {
        return this.clientInfoService.getExtensionInfo();
    }

    @Override
    protected void doStart() throws Exception {

        // The delegate must also implement AhasInitFunc. If it does not, the cast throws a
        // ClassCastException, and the catch below turns it into an AhasClientException like any
        // other init failure.
        try {
            ((AhasInitFunc) clientInfoService).init("JAVA_AGENT",
                    AgentClientInfoService.class.getClassLoader());
        } catch (Exception e) {
            // Only the message is carried over. The original exception is not attached as the
            // cause, so its stack trace does not travel with the new exception.
            throw new AhasClientException(e.getMessage());
        }
    }

    /**
     * Restart, pause and destroy do nothing here, so the delegate stays initialized and keeps its
     * state across these calls.
     */
    @Override
    protected void doRestart() throws Exception {

    }

    @Override
    protected void doPause() throws Exception {

    }

    @Override
    protected void doDestroy() {

    }

    /**
     * The timeout and the heartbeat rate are read from the delegate on each call, so changes made
     * in the delegate show up right away.
     */
    @Override
    public int getTimeoutMs() {
        return this.clientInfoService.getTimeoutMs();
    }

    @Override
    public int getHeartbeatRate() {
        return this.clientInfoService.getHeartbeatRate();
    }

    /**
     * The new app type goes straight to the delegate, and the boolean returned is the delegate's
     * own result.
     */
    @Override
    public boolean updateAppType(int appType) {
        return this.clientInfoService.updateAppType(appType);
    }
}
