package com.alibaba.csp.ahas.sentinel.init;

import com.taobao.csp.ahas.service.api.client.ClientInfoService;

/**
 * Start-up step of an AHAS Sentinel client (SPI, META-INF/services), run once the client is
 * registered with the gateway, with the client's identity.
 */
public interface AhasSentinelInitFunc {

    void init(ClientInfoService clientInfoService);
}
