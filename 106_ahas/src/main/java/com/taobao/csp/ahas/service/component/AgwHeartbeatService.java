package com.taobao.csp.ahas.service.component;

import com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.taobao.csp.ahas.service.heartbeat.HeartbeatService;
import com.taobao.csp.ahas.transport.api.Request;
import com.taobao.csp.ahas.transport.api.Response;

/**
 * Sends one heartbeat per call: {@code POST /agw/heartbeat} with the product, its version and id,
 * and the agent's identity.
 */
class AgwHeartbeatService implements HeartbeatService {

    private final AgwHttpClient httpClient;

    private volatile ClientInfoService clientInfo;

    AgwHeartbeatService(AgwHttpClient httpClient, ClientInfoService clientInfo) {
        this.httpClient = httpClient;
        this.clientInfo = clientInfo;
    }

    /**
     * Takes the identity of the given component from now on.
     */
    @Override
    public void init(AgwComponent agwComponent) {
        this.clientInfo = agwComponent.getClientInfoService();
    }

    @Override
    public Response<String> sendHeartbeat(AgwProductCode productCode) {
        Request request = new Request(true)
            .addParam("product", productCode.name())
            .addParam("version", clientInfo.getVersion(productCode))
            .addParam("aid", clientInfo.getAid(productCode))
            .addParam("appType", clientInfo.getAppType())
            .addParam("heartbeatRate", String.valueOf(clientInfo.getHeartbeatRate()));
        return httpClient.call("/agw/heartbeat", request, String.class);
    }
}
