package com.taobao.csp.ahas.service.component;

/**
 * Products of the agent that connect to the gateway.
 */
public enum AgwProductCode {
    SENTINEL, SWITCH
}
