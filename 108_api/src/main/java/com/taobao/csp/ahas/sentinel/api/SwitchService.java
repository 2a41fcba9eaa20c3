package com.taobao.csp.ahas.sentinel.api;

/**
 * The agent's switch service (switch centre commands and Spring property switches), as seen from
 * the Sentinel side of the agent.
 */
public interface SwitchService {
}
