/*
 * Shared readers for the system properties SystemEnvInitializer publishes; an unset process ID or
 * hostname falls back to 0 or unknown.
 */
package com.taobao.csp.ahas.starter.initializer;

public abstract class AbstractInitializer {

    protected String getAgentHome() {
        return System.getProperty("pts.agentHome");
    }

    protected String getProcessId() {
        return System.getProperty("pts.processId", "0");
    }

    protected String getHostname() {
        return System.getProperty("pts.hostname", "unknown");
	}

}
