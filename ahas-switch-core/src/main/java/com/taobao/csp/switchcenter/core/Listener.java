package com.taobao.csp.switchcenter.core;

/**
 * Application bean told about every switch that got a new value.
 */
public interface Listener {

    void onChange(String appName, String name, String oldValue, String newValue);
}
