package com.taobao.csp.ahas.service.api.heartbeat;

/**
 * ahas心跳配置
 */
public interface HeartbeatConfig {

    /**
     * 心跳时间间隔
     *
     * @return 心跳时间间隔
     */
    long getPeriod();
}
