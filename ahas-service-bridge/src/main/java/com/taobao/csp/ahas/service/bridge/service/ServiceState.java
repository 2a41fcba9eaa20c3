package com.taobao.csp.ahas.service.bridge.service;

/**
 * Life cycle states of a service.
 */
public enum ServiceState {
    CREATED,
    RUNNING,
    PAUSED,
    RESTARTING,
    EXITED
}
