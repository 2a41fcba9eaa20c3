package com.taobao.csp.ahas.service.init;

/**
 * Start-up step of the agent client, run once when the client-info service starts.
 */
public interface AhasInitFunc {

    /**
     * @param type        the kind of client, e.g. "JAVA_AGENT"
     * @param classLoader the loader of the caller
     */
    void init(String type, ClassLoader classLoader) throws Exception;
}
