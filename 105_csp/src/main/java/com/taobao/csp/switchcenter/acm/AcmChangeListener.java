/*
 * Listens for changes to an application's single ACM configuration and applies them to its
 * switches. A notification is ignored when the application uses multi-key routing. Otherwise the
 * content is decrypted, parsed as a string-to-string map and handed to
 * AcmManager.setValueFromDiamond, and any failure is only logged.
 */
package com.taobao.csp.switchcenter.acm;

import com.alibaba.csp.ahas.shaded.com.taobao.diamond.manager.ManagerListener;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.presistence.PersistenceRouter;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.TypeReference;

import java.util.Map;
import java.util.concurrent.Executor;

public class AcmChangeListener implements ManagerListener {

    /**
     * Resolved when the listener is built, so construction can block for the retry period of
     * AcmDatasourceProvider.getDatasource and throws if no datasource becomes ready.
     */
    private AcmDatasource   acmDatasource = AcmDatasourceProvider.getDatasource();

    private String          appName;

    public AcmChangeListener(String appName) {
        this.appName = appName;
    }

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfigInfo(String conf) {
        SwitchRecordLog.info("App -> " + appName + " receive old diamond config ", new Object[]{});
        // 新版-多key逻辑，不处理老key
        if (PersistenceRouter.multiDiamondRouter(appName)) {
            SwitchRecordLog.info("App -> " + appName + " not parser old diamond config ", new Object[]{});
            return;
        }

        // 老版-处理老的一个diamond配置
        String dataId = acmDatasource.getDataId(appName);
        try {
            // A failure in decryption or JSON parsing lands in the catch below and leaves every
            // switch unchanged.
            conf = AcmService.getDecryptorConfig(conf);
            Map<String, String> switchConfig = JSON.parseObject(conf, new TypeReference<Map<String, String>>() {
            });
            AcmManager.setValueFromDiamond(appName, dataId, switchConfig);
        } catch (Exception e) {
            SwitchRecordLog.info("parse acm config fail, dataId:{0} ", new Object[]{e, dataId});
        }
    }
}
