package com.alibaba.csp.sentinel.arms;

/**
 * What ARMS answered to the initial data.
 */
public final class ArmsCallbackContext {

    private static volatile String agentId;

    /**
     * @return the agent id ARMS gave this process, or null until the initial data is acknowledged
     */
    public static String getAgentId() {
        return agentId;
    }

    static void setAgentId(String id) {
        agentId = id;
    }

    private ArmsCallbackContext() {}
}
