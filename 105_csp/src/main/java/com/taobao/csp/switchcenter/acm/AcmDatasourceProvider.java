/*
 * Holds the single AcmDatasource found through SPI, resolving it when the class loads and again on
 * demand. getDatasource waits, re-resolving as it goes, until both the datasource and its
 * repository are present, and throws SwitchCenterError otherwise. Each successful resolution also
 * pushes the datasource's tenant id, when it has one, into TenantUtil.
 */
package com.taobao.csp.switchcenter.acm;

import com.alibaba.csp.ahas.shaded.com.taobao.diamond.client.impl.DiamondEnv;
import com.alibaba.csp.ahas.shaded.com.taobao.diamond.client.impl.DiamondEnvRepo;
import com.alibaba.csp.ahas.shaded.com.taobao.diamond.client.impl.TenantUtil;
import com.taobao.csp.switchcenter.exception.SwitchCenterError;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.spi.SpiLoader;

/**
 * 数据源SPI的提供者
 *
 */
public final class AcmDatasourceProvider {

    private static AcmDatasource acmDatasource = null;
    private static int MAX_TRY_TIMES = 20;

    static {
        resolveInstance();
    }

    /**
     * A null SPI result only logs, so a datasource found on an earlier call is kept. A non-null
     * result replaces it and re-applies its tenant id.
     */
    private static void resolveInstance() {
        SwitchRecordLog.info("begin AcmDatasourceProvider resolveInstance", new Object[0]);
        AcmDatasource datasource = SpiLoader.loadHighestPriorityInstance(AcmDatasource.class);
        if (datasource == null) {
            SwitchRecordLog.warn("[AcmDatasourceProvider] WARN: No existing acmDatasource found", new Object[0]);
        } else {
            acmDatasource = datasource;
            SwitchRecordLog.info(
                "[AcmDatasourceProvider] AcmDatasource activated: " + datasource.getClass().getCanonicalName(),
                new Object[0]);

            boolean isRepoNull = acmDatasource.getRepo() == null;
            if (acmDatasource.getTenantId() != null) {
                SwitchRecordLog.info(
                    "[AcmDatasourceProvider] AcmDatasource TenantId:" + acmDatasource.getTenantId(),
                    new Object[0]);
                TenantUtil.setUserTenant(acmDatasource.getTenantId());
            }
            SwitchRecordLog.info(
                "[AcmDatasourceProvider] AcmDatasource activated, isRepoNull:" + isRepoNull,
                new Object[0]);
        }
    }

    public static AcmDatasource getDatasource() {
        int tryTimes = 0;
        //acmDatasource为空或者repo为空，重试一定次数，保证应用启动的时候可以重试几次
        while (tryTimes < MAX_TRY_TIMES) {
            tryTimes ++;
            if (acmDatasource != null && acmDatasource.getRepo() != null) {
                break;
            }
            try {
                Thread.sleep(500);
            }  catch (InterruptedException e) {
                SwitchRecordLog.warn("[AcmDatasourceProvider] getDataSource " + e.getMessage(), new Object[0]);
                // Restores the interrupt flag and stops waiting; the check below then throws
                // unless the datasource has become ready.
                Thread.currentThread().interrupt();
                break;
            }
            resolveInstance();
        }
        if (acmDatasource == null || acmDatasource.getRepo() == null) {
            throw new SwitchCenterError("Datasource init error");
        }
        return acmDatasource;
    }

    public static DiamondEnv getDiamondEnv() {
        acmDatasource.getRepo();
        return DiamondEnvRepo.getDefaultEnv();
    }

    private AcmDatasourceProvider() {
    }
}
