/*
 * Receives pushed changes to one app's routing config. It parses the JSON text into a string map
 * and replaces that app's entry through PersistenceRouter.updateSwitchConfig.
 */
package com.taobao.csp.switchcenter.presistence;

import com.alibaba.csp.ahas.shaded.com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.TypeReference;

import java.util.Map;
import java.util.concurrent.Executor;

public class PersistenceChangeListener extends ManagerListenerAdapter {

    private String appName;

    PersistenceChangeListener(String appName) {
        this.appName = appName;
    }

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfigInfo(String configInfo) {
        // A payload that fails to parse is logged and dropped, leaving the previous routing config
        // in place.
        try {
            //convert from diamond server
            Map<String, String> config = JSON.parseObject(configInfo, new TypeReference<Map<String, String>>() {
            });
            PersistenceRouter.updateSwitchConfig(appName, config);
        } catch (Exception e) {
            SwitchRecordLog.info("App --> " + appName + " DiamondChangeListener config exception, ", e);
        }
    }
}
