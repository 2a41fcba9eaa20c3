/*
 * Picks the data source setup once, at construction: the Apsara variant when AgwComponentManager
 * reports a private deployment, otherwise the default variant. init only forwards the client info
 * to the chosen service, so the deployment check is not repeated.
 */
package com.alibaba.csp.sentinel.sidecar.app.acm;

import com.alibaba.csp.ahas.sentinel.init.AhasSentinelInitFunc;
import com.alibaba.csp.ahas.shaded.com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.alibaba.csp.ahas.shaded.com.taobao.csp.ahas.service.component.AgwComponentManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpSdkInitService implements AhasSentinelInitFunc {

    private static final Logger logger = LoggerFactory.getLogger(HttpSdkInitService.class);
    private final AhasSentinelInitFunc dataSourceInitService;

    public HttpSdkInitService() {
        if (AgwComponentManager.isPrivate()) {
            dataSourceInitService = new ApsaraSidecarDataSourceService();
        } else {
            dataSourceInitService = new DefaultSidecarDataSourceService();
        }
    }

    @Override
    public void init(ClientInfoService clientInfoService) {
        dataSourceInitService.init(clientInfoService);
    }
}
