package com.taobao.csp.ahas.service.api.service;

/**
 * 服务顺序共通参照常量定义
 *
 */
public interface OrderConstants {

    /**
     * {@link com.taobao.csp.ahas.service.bridge.config.ConfigService} 顺序
     */
    int CONFIG_SERVICE = Integer.MIN_VALUE;

    /**
     * {@link com.taobao.csp.ahas.service.api.selfcheck.SelfCheckService} 顺序
     */
    int SELF_CHECK_SERVICE = 2;
    /**
     * {@link com.taobao.csp.ahas.service.api.clientinfo.ClientInfoService} 顺序
     */
    int CLIENT_INFO_SERVICE = 4;
    /**
     * {@link com.taobao.csp.ahas.service.api.transport.TransportService} 顺序
     */
    int TRANSPORT_SERVICE = 8;
    /**
     * {@link com.taobao.csp.ahas.service.api.heartbeat.HeartbeatService} 顺序
     */
    int HEARTBEAT_SERVICE = 16;
    /**
     * {@link com.taobao.csp.ahas.service.api.logstash.LogstashService} 顺序
     */
    int LOGSTASH_SERVICE = 32;


}
