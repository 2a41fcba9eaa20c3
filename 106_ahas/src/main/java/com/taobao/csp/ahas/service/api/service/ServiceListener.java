package com.taobao.csp.ahas.service.api.service;

/**
 * The listener of called, when status of service changed.
 *
 */
public interface ServiceListener {

    /**
     * When service started.
     */
    void started();

    /**
     * When service restarted
     */
    void restarted();

    /**
     * When service paused.
     */
    void paused();

    /**
     * When service destroyed.
     */
    void destroyed();
}
