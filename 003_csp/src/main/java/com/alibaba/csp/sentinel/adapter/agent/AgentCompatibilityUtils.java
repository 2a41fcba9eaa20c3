package com.alibaba.csp.sentinel.adapter.agent;

/**
 * Tells whether the AHAS Java agent runs in this process; its plugins then guard the same
 * libraries, and the starter's own adapters stand aside.
 */
public final class AgentCompatibilityUtils {

    /**
     * Set by the agent's starter before any application class is loaded.
     */
    private static final String AGENT_HOME_PROPERTY = "pts.agentHome";

    public static boolean isAgentPresent() {
        return System.getProperty(AGENT_HOME_PROPERTY) != null;
    }

    private AgentCompatibilityUtils() {}
}
