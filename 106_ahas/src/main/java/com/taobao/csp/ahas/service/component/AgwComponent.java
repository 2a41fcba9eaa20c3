/*
 * Builds the gateway client's three services once and hands them out through interface-typed
 * getters. The identity service and the HTTP client refer to each other, and the transport and
 * heartbeat services share that one HTTP client.
 */
package com.taobao.csp.ahas.service.component;

import com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.taobao.csp.ahas.service.api.transport.TransportService;
import com.taobao.csp.ahas.service.heartbeat.HeartbeatService;

/**
 * The gateway client: identity, transport and heartbeat, sharing one identity and one connection
 * setting.
 */
public class AgwComponent {

    private final AgwClientInfoService clientInfoService;
    private final AgwTransportService transportService;
    private final AgwHeartbeatService heartbeatService;

    AgwComponent() {
        clientInfoService = new AgwClientInfoService();
        AgwHttpClient httpClient = new AgwHttpClient(clientInfoService);
        // Closes the cycle: the HTTP client reads identity and gateway address from this service,
        // which can only get the client once both exist.
        clientInfoService.setHttpClient(httpClient);
        transportService = new AgwTransportService(httpClient);
        heartbeatService = new AgwHeartbeatService(httpClient, clientInfoService);
    }

    public ClientInfoService getClientInfoService() {
        return clientInfoService;
    }

    public TransportService getTransportService() {
        return transportService;
    }

    public HeartbeatService getHeartbeatService() {
        return heartbeatService;
    }
}
