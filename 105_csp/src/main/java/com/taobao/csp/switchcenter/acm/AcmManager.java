/*
 * Loads persisted switch values from an application's ACM configuration into the in-memory
 * switches and keeps them in step with later changes. initPersistenceSwitch pulls the current
 * config, applies values only to still-unmodified switches declared in the given classes, and
 * registers one change listener per application. Changes arriving through AcmChangeListener go to
 * setValueFromDiamond. That method reads a JSON list of persisted entries stored under
 * PERSISTENCE_SWITCH_ID and applies a value only when its timestamp is newer than the switch's.
 * Invalid initial values are collected and raised together as a SwitchCenterError.
 */
package com.taobao.csp.switchcenter.acm;

import com.taobao.csp.switchcenter.bean.PersistenceSwitch;
import com.taobao.csp.switchcenter.bean.Result;
import com.taobao.csp.switchcenter.bean.Switch;
import com.taobao.csp.switchcenter.core.SwitchContainer;
import com.taobao.csp.switchcenter.core.SwitchManager;
import com.taobao.csp.switchcenter.exception.SwitchCenterError;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.message.ErrorType;
import com.taobao.csp.switchcenter.util.SwitchUtil;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.TypeReference;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AcmManager {
    /**
     * 这里使用最大数0x7fff ffff ffff ffff作为一个ACM开关
     */
    public static final String PERSISTENCE_SWITCH_ID = String.valueOf(Long.MAX_VALUE);

    /**
     * Names of applications that already have a listener. A name is added only after registration
     * succeeds, so a failed registration is retried on the next initPersistenceSwitch call.
     */
    private static Set<String> appNamesSet = new HashSet<String>();

    /**
     * 初始化一部分持久化开关，开关的值来自于acm配置
     *
     * @param appName
     * @param switchClasses
     */
    public static void initPersistenceSwitch(String appName, Set<String> namespaceKeys, Class<?>... switchClasses) {
        SwitchRecordLog.info("App --> " + appName + ", init by AcmManager start.", new Object[]{});
        Map<String, String> persistenceConfig = AcmService.getConfigByAppName(appName);
        // Runs before the listener is registered, so if it throws for invalid values, the
        // application gets no listener in this call.
        initPersistenceSwitchFromDiamond(appName, persistenceConfig, namespaceKeys, switchClasses);

        if (!appNamesSet.contains(appName)) {
            addSwitchValueChangerDiamondListener(appName);
            appNamesSet.add(appName);
        }
    }

    /**
     * 注册应用的acm配置变更监听
     *
     * @param appName
     */
    public static void addSwitchValueChangerDiamondListener(String appName) {
        // Each getDatasource call may block while waiting for the datasource. A false result from
        // addListener becomes a SwitchCenterError that carries the dataId.
        String tenantId = AcmDatasourceProvider.getDatasource().getTenantId();
        String dataId = AcmDatasourceProvider.getDatasource().getDataId(appName);
        String groupId = AcmDatasourceProvider.getDatasource().getGroupId();
        if (!AcmService.addListener(tenantId, dataId, groupId, new AcmChangeListener(appName))) {
            throw new SwitchCenterError("add acm listener fail, appName:" + dataId);
        }
    }

    /**
     * 根据持久化配置，设置切换值
     *
     * @param appName
     * @param dataId
     * @param switchConfig
     */
    public static void setValueFromDiamond(String appName, String dataId, Map<String, String> switchConfig) {
        if (switchConfig == null) {
            return;
        }
        // Without this entry there is no timestamp metadata, so no switch in the config is
        // applied.
        if (!switchConfig.containsKey(PERSISTENCE_SWITCH_ID)) {
            return;
        }
        try {
            String value = switchConfig.get(PERSISTENCE_SWITCH_ID);
            List<PersistenceSwitch> switchBeans = JSON.parseObject(value, new TypeReference<List<PersistenceSwitch>>() {
            });
            // Each entry is handled on its own: null entries, names with no value in the map,
            // unknown switches and stale timestamps are logged and skipped without stopping the
            // rest.
            for (PersistenceSwitch persistBean : switchBeans) {
                if (persistBean == null) {
                    SwitchRecordLog.info("[set value from acm] dataId: {0} persistence Bean is null.", new Object[]{dataId});
                    continue;
                }
                String key = persistBean.getName();
                // The value map is keyed by the raw name, while the switch is looked up under the
                // key adapted by SwitchUtil.adapterOldVersionKey.
                if (!switchConfig.containsKey(key)) {
                    SwitchRecordLog.info("[set value from acm] dataId:{0} key: {1} did not config persistence value.", new Object[]{dataId, key});
                    continue;
                }
                value = switchConfig.get(key);
                String adapterKey = SwitchUtil.adapterOldVersionKey(appName, key);
                Switch switchBean = SwitchManager.getSwitch(appName, adapterKey);
                if (switchBean == null) {
                    SwitchRecordLog.info("[set value from acm] appName: {0} ,key: {1} switch did not exits", new Object[]{appName, adapterKey});
                    continue;
                }
                // Only a strictly newer persisted timestamp wins. For example, an entry stamped
                // 200 updates a switch last modified at 100, while an entry stamped 100 or less
                // against 100 is skipped. Since the applied timestamp becomes the switch's own, a
                // repeated notification is not applied twice.
                if (persistBean.getLastModifiedTime() <= switchBean.getLastModifiedTime()) {
                    SwitchRecordLog.info("[set value from acm] appName:{0}, key:{1} modifiedTime wrong, currentModifiedTime: {2} , lastModifidTime:{3}", new Object[]
                            {appName, adapterKey, persistBean.getLastModifiedTime(), switchBean.getLastModifiedTime()});
                    continue;
                }
                // The persisted timestamp becomes the switch's modification time.
                Result result = SwitchManager.setValue(appName, adapterKey, value, persistBean.getLastModifiedTime());

                if (result.isSuccess()) {
                    SwitchRecordLog.info("[set value from acm] app {0} , switch {1} , update value from diamond sucesss: {2}",
                            new Object[]{appName, key, result.isSuccess()});
                } else {
                    SwitchRecordLog.info("[set value from acm] app {0} , switch: {1} , update value from diamond fail, errorCode:{2}, errorMessage:{3}",
                            new Object[]{appName, key, result.getErrorCode(), result.getErrorMessage()});
                }
            }
        } catch (Exception e) {
            // A malformed JSON list, or any other exception, aborts the remaining entries and is
            // logged as an error instead of being thrown back to the listener.
            SwitchRecordLog.error(ErrorType.LISTEN_ACM_SET_VAIL, "Exception when parse persistence config, appName:" + appName, e);
        }
    }

    /**
     * 刷新应用的持久化配置，仅进行有限的开关的初始化(classes); 若无相应的switch, 这里不会新建相应的switch
     *
     * @param appName          应用名称
     * @param config           该应用持久化开关配置
     * @param namespaceKeys    放在其他diamond上的key集合
     * @param persistenceClasses 刷新哪些switch(按照Class)
     */
    private static void initPersistenceSwitchFromDiamond(String appName, Map<String, String> config, Set<String> namespaceKeys, Class<?>... persistenceClasses) {
        Iterator<String> iterator = config.keySet().iterator();
        Map<String, String> errorConfigFields = new HashMap();
        while (iterator.hasNext()) {
            String oldKey = iterator.next();
            String key = SwitchUtil.adapterOldVersionKey(appName, oldKey);
            // 在其他diamond上已经初始化
            if (namespaceKeys != null && namespaceKeys.contains(oldKey)) {
                continue;
            }
            Field field = SwitchContainer.getSwitchField(appName, key);
            // Only switches declared as fields of the requested classes are touched, so one call
            // does not reset switches that belong to other classes.
            if (field == null || !SwitchUtil.isFieldInClasses(field, persistenceClasses)) {
                continue;
            }
            Switch bean = SwitchContainer.getSwitchBean(appName, key);
            if (bean == null) {
                continue;
            }
            // A nonzero modification time means the switch was already set at runtime, and the
            // persisted value must not overwrite it.
            if (bean.getLastModifiedTime() > 0) {
                String message = "App --> " + appName + " , switch --> " + key + " , persist value changed";
                SwitchRecordLog.info(message, new Object[]{});
                continue;
            }
            String value = SwitchUtil.adapterOldVersionValue(appName, key, config.get(oldKey));
            Result result = SwitchManager.setValueWithoutTime(appName, key, value);
            SwitchRecordLog.info("[init persistence switch from acm] app: {0} , switch:{1}, update persist value sucesss: {2} ", new Object[]{appName, key, result.isSuccess()});

            if (!result.isSuccess()) {
                // Failures are collected rather than thrown, so every other matching key is still
                // applied before the error is raised.
                errorConfigFields.put(key, value);
            }
        }
        handleErrorConfigFields(appName, errorConfigFields);
    }

    /**
     * 抛错，是否符合 Switch 校验规则
     *
     * @param appName
     * @param errorConfigFields
     */
    private static void handleErrorConfigFields(String appName, Map<String, String> errorConfigFields) {
        if (errorConfigFields == null || errorConfigFields.size() < 1) {
            return;
        }

        // For example, two failing keys give a message reporting "found 2 error config", followed
        // by one line per key and value. The message is logged and then thrown.
        String message = "[SwitchCenterError]App " + appName + ", found " + errorConfigFields.size() + " error config";
        for (Map.Entry<String, String> entry : errorConfigFields.entrySet()) {
            message = message + "\n[SwitchCenterError] " + entry.getKey() + ", error config:  " + entry.getValue();
        }
        SwitchRecordLog.info(message, new Object[]{});

        throw new SwitchCenterError(message);
    }

}
