/*
 * Does the same work as the private-deployment variant, but for the default deployment. init first
 * publishes the client's ACM endpoint as a system property. Then, for HTTP app types only, it
 * builds a DecryptAcmWhiteDataSource that decrypts pushed content with this service's decryptor
 * before HttpApiDefinitionParser turns it into an AppHttpApiMatch. Finally it registers that
 * property with HttpApiDefinitionManager.
 */
package com.alibaba.csp.sentinel.sidecar.app.acm;

import com.alibaba.csp.ahas.sentinel.init.AhasSentinelInitFunc;
import com.alibaba.csp.ahas.shaded.com.alibaba.csp.sentinel.datasource.acm.DecryptAcmWhiteDataSource;
import com.alibaba.csp.ahas.shaded.com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.alibaba.csp.ahas.shaded.com.taobao.diamond.exception.DiamondException;
import com.alibaba.csp.sentinel.sidecar.api.match.AppHttpApiMatch;
import com.alibaba.csp.sentinel.sidecar.api.match.AppHttpApiMatchUtils;
import com.alibaba.csp.sentinel.sidecar.app.acm.datasource.parser.HttpApiDefinitionParser;
import com.alibaba.csp.sentinel.sidecar.app.api.HttpApiDefinitionManager;
import com.alibaba.csp.sentinel.sidecar.app.util.SentinelSidecarUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSidecarDataSourceService implements AhasSentinelInitFunc {

    private static final Logger logger = LoggerFactory.getLogger(DefaultSidecarDataSourceService.class);
    /**
     * One decryptor per service instance, handed to the data source that this service creates.
     */
    private final SimpleDecryptor decryptor = new SimpleDecryptor();

    @Override
    public void init(ClientInfoService clientInfoService) {
        String currentEndPoint = clientInfoService.getAcmEndpoint();

        // This runs outside the try block, so a null endpoint makes System.setProperty throw
        // NullPointerException out of init instead of being logged.
        System.setProperty("ahas.address.server.domain", currentEndPoint);

        String namespace = clientInfoService.getNamespace();
        String userId = clientInfoService.getUserId();
        String consoleTenantId = clientInfoService.getTid();
        String appName = clientInfoService.getAppName();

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
        // The data ID depends on user, namespace and app name, so each app reads its own
        // definition entry.
        String httpApiDefDataId = AppHttpApiMatchUtils.getAppHttpApiMatchDataId(userId, acmNamespace, appName);
        DecryptAcmWhiteDataSource<AppHttpApiMatch> httpApiDefinitionDs = new DecryptAcmWhiteDataSource<AppHttpApiMatch>(
                tenantId, httpApiDefDataId, "ahas-sentinel",
                new HttpApiDefinitionParser(), decryptor);
        HttpApiDefinitionManager.register2Property(httpApiDefinitionDs.getProperty());
    }

}
