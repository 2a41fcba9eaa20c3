/*
 * Builds the data source for HTTP API definitions in private deployments and hands its property to
 * HttpApiDefinitionManager. init reads the tenant, user, namespace and app name from the client
 * info. Only for HTTP app types does it call initApiHttpDs. That method derives the data ID from
 * user, namespace and app, wraps it in a DiamondDataSource with HttpApiDefinitionParser, and
 * registers the resulting property so that later config pushes reach the matcher list.
 */
package com.alibaba.csp.sentinel.sidecar.app.acm;

import com.alibaba.csp.ahas.sentinel.init.AhasSentinelInitFunc;
import com.alibaba.csp.ahas.shaded.com.alibaba.csp.sentinel.datasource.acm.DiamondDataSource;
import com.alibaba.csp.ahas.shaded.com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.alibaba.csp.ahas.shaded.com.taobao.diamond.exception.DiamondException;
import com.alibaba.csp.sentinel.sidecar.api.match.AppHttpApiMatch;
import com.alibaba.csp.sentinel.sidecar.api.match.AppHttpApiMatchUtils;
import com.alibaba.csp.sentinel.sidecar.app.acm.datasource.parser.HttpApiDefinitionParser;
import com.alibaba.csp.sentinel.sidecar.app.api.HttpApiDefinitionManager;
import com.alibaba.csp.sentinel.sidecar.app.util.SentinelSidecarUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the sidecar datasource service for private (Apsara) deployments.
 */
public class ApsaraSidecarDataSourceService implements AhasSentinelInitFunc {

    private static final Logger logger = LoggerFactory.getLogger(ApsaraSidecarDataSourceService.class);

    @Override
    public void init(ClientInfoService clientInfoService) {
        String namespace = clientInfoService.getNamespace();
        String userId = clientInfoService.getUserId();
        String consoleTenantId = clientInfoService.getTid();
        String appName = clientInfoService.getAppName();

        // Non-HTTP app types get no data source, so the manager keeps its initial definition with
        // no APIs.
        if (SentinelSidecarUtils.isHttpAppType()) {
            try {
                initApiHttpDs(consoleTenantId, userId, namespace, appName);
            } catch (Exception ex) {
                logger.error("Failed to initialize sidecar data-source", ex);
            }
        }
    }

    private void initApiHttpDs(String tenantId, String userId, String acmNamespace, String appName)
            throws DiamondException {
        logger.info("Initializing data source for HTTP API group definition");
        String httpApiDefDataId = AppHttpApiMatchUtils.getAppHttpApiMatchDataId(userId, acmNamespace, appName);
        DiamondDataSource<AppHttpApiMatch> httpApiDefinitionDs = new DiamondDataSource<AppHttpApiMatch>(
                tenantId, httpApiDefDataId, "ahas-sentinel",
                new HttpApiDefinitionParser());
        HttpApiDefinitionManager.register2Property(httpApiDefinitionDs.getProperty());
    }
}
