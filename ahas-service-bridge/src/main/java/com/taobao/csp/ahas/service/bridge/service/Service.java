package com.taobao.csp.ahas.service.bridge.service;

/**
 * A service of the agent core, loaded through SPI and started by the service launcher.
 */
public interface Service {

    String getName();

    void start() throws Exception;

    void restart() throws Exception;

    void pause() throws Exception;

    void destroy();

    /**
     * @return whether the service is running
     */
    boolean isEnabled();
}
