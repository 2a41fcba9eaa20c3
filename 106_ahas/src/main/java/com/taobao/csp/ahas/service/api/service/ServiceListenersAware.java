package com.taobao.csp.ahas.service.api.service;

import java.util.List;

/**
 * Receives the service listeners to notify.
 *
 */
public interface ServiceListenersAware {

    /**
     * Init the ServiceListener List for this ServiceListenersAware
     *
     * @param listeners
     */
    void setServiceListeners(List<ServiceListener> listeners);
}
