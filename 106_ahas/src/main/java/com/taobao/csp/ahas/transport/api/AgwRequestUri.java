/*
 * Takes a gateway target's server and handler names at construction. The transport builds its
 * invoke path from them as server/handler.
 */
package com.taobao.csp.ahas.transport.api;

/**
 * Where a request goes on the gateway.
 */
public class AgwRequestUri {

    private final String serverName;
    private final String handlerName;

    public AgwRequestUri(ServiceConstants service) {
        this.serverName = service.getServerName();
        this.handlerName = service.getHandlerName();
    }

    public String getServerName() {
        return serverName;
    }

    public String getHandlerName() {
        return handlerName;
    }

    @Override
    public String toString() {
        return serverName + "/" + handlerName;
    }
}
