package com.alibaba.csp.ahas.sentinel.init;

import com.alibaba.csp.sentinel.init.InitFunc;
import com.alibaba.csp.sentinel.log.RecordLog;
import com.alibaba.csp.sentinel.util.StringUtil;
import com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.taobao.csp.ahas.service.component.AgwComponentManager;
import com.taobao.csp.ahas.service.init.AhasInitFunc;

import java.util.ServiceLoader;

/**
 * Sentinel start-up of an AHAS Sentinel client ({@code InitExecutor.doInit()}): registers the
 * client with the gateway (AGW), which answers the user and tenant ids, then runs every
 * {@link AhasSentinelInitFunc} with the client's identity. Without an app name
 * ({@code project.name}, e.g. a sidecar with local rules only) the client stays off.
 */
public class AhasSentinelClientInitFunc implements InitFunc {

    public static final String CLIENT_TYPE = "SENTINEL";

    @Override
    public void init() throws Exception {
        if (StringUtil.isBlank(System.getProperty("project.name"))) {
            RecordLog.info("[AhasSentinelClientInitFunc] No app name (project.name), AHAS client not started");
            return;
        }
        ClientInfoService clientInfoService = AgwComponentManager.getAgwComponent().getClientInfoService();
        ((AhasInitFunc) clientInfoService).init(CLIENT_TYPE, AhasSentinelClientInitFunc.class.getClassLoader());
        RecordLog.info("[AhasSentinelClientInitFunc] Registered app {} with the gateway, tenant: {}",
                clientInfoService.getAppName(), clientInfoService.getTid());
        for (AhasSentinelInitFunc initFunc : ServiceLoader.load(AhasSentinelInitFunc.class,
                AhasSentinelClientInitFunc.class.getClassLoader())) {
            initFunc.init(clientInfoService);
        }
    }
}
