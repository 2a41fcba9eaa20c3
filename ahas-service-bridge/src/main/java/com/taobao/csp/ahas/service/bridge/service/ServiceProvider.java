package com.taobao.csp.ahas.service.bridge.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the services that the launcher started.
 */
public class ServiceProvider {

    private static final List<Service> SERVICES = new CopyOnWriteArrayList<Service>();

    private ServiceProvider() {
    }

    /**
     * Adds the given services to those already kept; pts services and the other services are
     * cached by separate calls.
     */
    public static void cache(List<Service> services) {
        if (services != null) {
            SERVICES.addAll(services);
        }
    }

    public static void clear() {
        SERVICES.clear();
    }
}
