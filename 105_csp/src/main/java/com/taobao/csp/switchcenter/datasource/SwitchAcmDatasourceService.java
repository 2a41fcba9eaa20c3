package com.taobao.csp.switchcenter.datasource;

import com.alibaba.csp.ahas.shaded.com.taobao.diamond.client.impl.DiamondEnvRepo;
import com.taobao.csp.switchcenter.acm.AcmDatasource;
import com.taobao.csp.switchcenter.acm.AcmDecryptor;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.spi.SpiOrder;

/**
 * AcmDatasource implement
 *
 */
@SpiOrder(-1000)
public class SwitchAcmDatasourceService implements AcmDatasource {
    //diamond server group info
    public static final String PERSISTENCE_GROUP = System.getProperty("switch.diamond" +
            ".group", "ahas-switch");

    /**
     * Static fields, so the values from the last init call are shared by every instance.
     */
    private static String userId;
    private static String appName;
    private static String namespace;
    private static String tenantId;
    private static DiamondEnvRepo repo;

    /**
     * decrypt config from diamond server
     */
    private final AcmDecryptor acmDecryptor = new SimpleAcmDecryptor();

    /**
     * init userId, appName, namespace, switchEndpoint for generate diamond dataId.
     * @param currentEndPoint current switch endpoint
     * @param currentUserId current userId
     * @param currentAppName current appName
     * @param currentNamespace current namespace
     * @param currentTenantId current tenantId
     */
    public void init(String currentEndPoint, String currentUserId, String currentAppName, String currentNamespace, String currentTenantId) {
        try {
            // The endpoint property is set only when the endpoint is non-empty; otherwise any
            // existing value is kept.
            if (currentEndPoint != null && currentEndPoint.isEmpty() == false) {
                System.setProperty("address.server.domain", currentEndPoint);
                SwitchRecordLog.info("[SwitchAcmDatasourceService] ACM endpoint: " + currentEndPoint);
            }
            userId = currentUserId;
            appName = currentAppName;
            namespace = currentNamespace;
            tenantId = currentTenantId;
            // Errors during init are printed but not rethrown, which can leave repo null; getRepo
            // retries the creation later.
            repo = new DiamondEnvRepo();
        }
        catch (Throwable ex) {
            System.out.println("[SwitchAcmDatasourceService] init failed " + ex);
        }
    }

    /**
     * create repo lazily if not yet initialized
     */
    @Override
    public DiamondEnvRepo getRepo() {
        if (repo == null) {
            try {
                // Failures are swallowed, so callers may receive null and must handle it.
                repo = new DiamondEnvRepo();
            }
            catch (Throwable ex) {
                // Ignored
            }
        }
        return repo;
    }

    /**
     * get appName
     */
    @Override
    public String getAppName() {
        return appName;
    }

    /**
     * get userId
     */
    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * get namespace info
     */
    @Override
    public String getNamespace() {
        return namespace;
    }

    /**
     * get tenantId
     */
    @Override
    public String getTenantId() {
        return tenantId;
    }

    /**
     * get Decryptor info
     */
    @Override
    public AcmDecryptor getDecryptor() {
        return acmDecryptor;
    }

    /**
     * generate dataId info by appName + userId + namespace
     */
    @Override
    public String getDataId(String appName) {
        // Example: app "demo", userId "u1", namespace "default" gives "demo-u1-default". A field
        // that is null shows as "null".
        return String.format("%s-%s-%s", appName, userId, namespace);
    }

    /**
     * get diamond groupId
     */
    @Override
    public String getGroupId() {
        return PERSISTENCE_GROUP;
    }
}
