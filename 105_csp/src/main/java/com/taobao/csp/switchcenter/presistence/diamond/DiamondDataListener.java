/*
 * Applies persisted switch values pushed as a JSON object of string keys to string values. When
 * the router enables multi-source parsing for the app, it reads the entry keyed by
 * PERSISTENCE_SWITCH_ID as a JSON list of PersistenceSwitch beans. For each bean whose name also
 * has its own entry in that object, it builds a SwitchModify from that value and the bean's last
 * modified time. The collected batch goes to PersistenceManager in one call.
 */
package com.taobao.csp.switchcenter.presistence.diamond;

import com.alibaba.csp.ahas.shaded.com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.csp.switchcenter.bean.PersistenceSwitch;
import com.taobao.csp.switchcenter.bean.SwitchModify;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.presistence.PersistenceManager;
import com.taobao.csp.switchcenter.presistence.PersistenceRouter;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class DiamondDataListener extends ManagerListenerAdapter {
    /**
     * Reserved key whose value is the decimal text of Long.MAX_VALUE; its entry carries the bean
     * list rather than a switch value.
     */
    public static final String PERSISTENCE_SWITCH_ID = String.valueOf(Long.MAX_VALUE);

    private String appName;

    public DiamondDataListener(String appName) {
        this.appName = appName;
    }

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfigInfo(String configInfo) {
        try {
            SwitchRecordLog.info("App -> " + appName + " receive multi diamond config ");
            if (!PersistenceRouter.multiDiamondRouter(appName)) {
                SwitchRecordLog.info("App -> " + appName + " not parser multi diamond config ");
                return;
            }

            // A null parse result ends the call without changes.
            Map<String, String> switchConfig = JSON.parseObject(configInfo, new TypeReference<Map<String, String>>() {});
            if (switchConfig == null) {
                return;
            }

            if (!switchConfig.containsKey(PERSISTENCE_SWITCH_ID)) {
                return;
            }

            List<PersistenceSwitch> switchBeans =
                JSON.parseObject(switchConfig.get(PERSISTENCE_SWITCH_ID), new TypeReference<List<PersistenceSwitch>>() {});

            List<SwitchModify> modifyList = new ArrayList<SwitchModify>();
            for (PersistenceSwitch persistBean : switchBeans) {
                if (persistBean == null) {
                    SwitchRecordLog.info("AppName --> " + appName + " persitence Bean is null.");
                    continue;
                }
                String key = persistBean.getName();
                // Example: {"<reserved id>":"[{\"name\":\"a\"},{\"name\":\"b\"}]","a":"true"}
                // yields one SwitchModify for "a"; "b" is skipped because it has no value entry.
                if (!switchConfig.containsKey(key)) {
                    SwitchRecordLog.info("AppName --> " + appName + " key --> " + key + " did not config persistence value.");
                    continue;
                }
                SwitchModify switchModify = new SwitchModify(key, switchConfig.get(key), persistBean.getLastModifiedTime());
                modifyList.add(switchModify);
            }
            // An empty batch is not forwarded, so PersistenceManager is called only when at least
            // one switch has a value.
            if (!modifyList.isEmpty()) {
                PersistenceManager.listenPersistenceChange(appName, modifyList);
            }

        } catch (Exception e) {
            // Any parse or processing exception is logged and swallowed here, so nothing
            // propagates out of the callback.
            SwitchRecordLog.info("App -->" + appName + "DiamondDataListener Parse diamond config exception, ", e);
        }

    }
}
