package com.taobao.csp.ahas.transport.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string parameters of a call between the agent and the gateway.
 */
public class Request {

    private final boolean withClientInfo;

    private final Map<String, String> params = new LinkedHashMap<String, String>();

    /**
     * @param withClientInfo true: the sender adds the agent's identity (app, namespace, instance id,
     *                       ip, pid, hostname) to the parameters
     */
    public Request(boolean withClientInfo) {
        this.withClientInfo = withClientInfo;
    }

    public Request addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getParam(String key) {
        return params.get(key);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public boolean isWithClientInfo() {
        return withClientInfo;
    }
}
