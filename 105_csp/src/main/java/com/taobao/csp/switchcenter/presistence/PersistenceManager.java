package com.taobao.csp.switchcenter.presistence;

import com.taobao.csp.switchcenter.acm.AcmManager;
import com.taobao.csp.switchcenter.agent.SwitchObserverManager;
import com.taobao.csp.switchcenter.agent.SwitchPersistenceObserver;
import com.taobao.csp.switchcenter.bean.Result;
import com.taobao.csp.switchcenter.bean.Switch;
import com.taobao.csp.switchcenter.bean.SwitchModify;
import com.taobao.csp.switchcenter.core.SwitchContainer;
import com.taobao.csp.switchcenter.core.SwitchManager;
import com.taobao.csp.switchcenter.exception.SwitchCenterError;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.spi.SpiLoader;
import com.taobao.csp.switchcenter.system.SystemSwitchDatasource;
import com.taobao.csp.switchcenter.util.SwitchUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * persistence switch enter point loading...
 *
 */
public class PersistenceManager {

    /**
     * active persistence type, default is diamond
     */
    private static final String PERSISTENCE_TYPE =
            System.getProperty("switch.persistence.datasource", "diamond");
    /**
     * persistence service entity
     */
    private static PersistenceDataSource persistenceDataSource = null;

    //register diamond listener list
    private static Set<String> appListener = new HashSet<String>();

    static {
        try {
            // Runs when an observer persistence change fires: routing config is loaded first,
            // because multiDiamondRouter reads what init stored.
            SwitchObserverManager.addSwitchPersistenceObserver(new SwitchPersistenceObserver() {
                @Override
                public void onSwitchPersistenceChanged(String appName, Class<?>[] noDupClassesArray) {
                    try {
                        // 1.init
                        PersistenceRouter.init(appName);

                        // 2.Diamond Group is "switch" only when switch is multi Group diamond persistence
                        Set<String> namespaceKeys = null;
                        if (PersistenceRouter.multiDiamondRouter(appName)) {
                            // init switch persistence by insure namespace/group
                            namespaceKeys = PersistenceManager.init(appName, noDupClassesArray);
                        }

                        // 3.init diamond persistence
                        AcmManager.initPersistenceSwitch(appName, namespaceKeys, noDupClassesArray);
                    }
                    catch (Throwable ex) {
                        SwitchRecordLog.warn("[PersistenceManager] failed to persist spring properties with exception: {} {}",
                                ex.getMessage(), ex.getCause());
                    }
                }
            });
        }
        catch (Throwable ex) {
            SwitchRecordLog.warn("[PersistenceManager] failed to persist spring properties with exception: {} {}",
                    ex.getMessage(), ex.getCause());
        }

        // load system switches unless the plugin group is enabled
        try {
            // Any value other than "false" turns plugin mode on, and in that mode system switches
            // are not registered here.
            boolean PLUGIN_SWITCH = !"false".equals(System.getProperty("ahas.switch.agent.plugin.group.enabled", "false"));
            if (!PLUGIN_SWITCH) {
                SystemSwitchDatasource datasource = SpiLoader.loadHighestPriorityInstance(SystemSwitchDatasource.class);
                if (datasource == null) {
                    SwitchRecordLog.warn("[SystemSwitchProvider] WARN: No existing systemSwitchDatasource found");
                } else {
                    if (datasource.getSystemSwitchList() != null) {
                        List<Class<?>> switchClassesList = datasource.getSystemSwitchList();
                        SwitchRecordLog.info("[SystemSwitchProvider] switchClassesList size: " + switchClassesList.size());
                        Class<?>[] systemClasses = switchClassesList.toArray(new Class<?>[0]);
                        // Registers the system switch classes at class load, ahead of any app
                        // init.
                        SwitchManager.init(systemClasses);
                    }
                    SwitchRecordLog.info("[SystemSwitchProvider] SystemSwitchProvider activated: " + datasource.getClass().getCanonicalName());
                }
            }
        }
        catch (Throwable ex) {
            SwitchRecordLog.info("[SystemSwitchProvider] SystemSwitchProvider failed: ", ex);
        }
    }


    /**
     * 1. init PersistenceDataSource implement, if init fail then throw exception.
     * 2. listen persistence change
     * 3. persist config to memory, only persist insured keys
     */
    public static synchronized Set<String> init(String appName, Class<?>... switchClasses) {
        SwitchRecordLog.info("App --> " + appName + ", init by persistence router.");

        //1. init PersistenceDataSource implement
        initPersistenceDataSource();

        //2.listen persistence change
        addListener(appName, switchClasses);

        //3. persist config to memory, only persist insured keys
        return initPersistenceToMemory(appName, switchClasses);

    }


    /**
     * The first non-null SPI implementation wins; later calls overwrite it with a fresh lookup.
     * With none found, init fails.
     */
    private static synchronized void initPersistenceDataSource() {
        //1.init persistenceDataSource
        ServiceLoader<PersistenceDataSource> loader =
                ServiceLoader.load(PersistenceDataSource.class, PersistenceDataSource.class.getClassLoader());
        for (PersistenceDataSource service : loader) {
            if (service != null) {
                persistenceDataSource = service;
                SwitchRecordLog.info("init switch persistence datasource from " + PERSISTENCE_TYPE + "start");
                break;
            }
        }
        if (persistenceDataSource == null) {
            throw new SwitchCenterError("not find switch persistence datasource");
        }
    }

    /**
     * persist config to memory, only persist insured keys
     */
    private static synchronized Set<String> initPersistenceToMemory(String appName, Class<?>... switchClasses) {

        Map<String, String> configMap = persistenceDataSource.getAllPersistenceMap(appName, switchClasses);
        Set<String> namespaceKeys = new HashSet<String>();

        if (configMap != null && !configMap.isEmpty()) {
            Map<String, String> errorConfigFields = new HashMap<String, String>();

            // Only keys that map to a field in the given switchClasses are applied; other keys are
            // ignored silently.
            for (String oldKey : configMap.keySet()) {
                //adapt switch version: old to new
                String key = SwitchUtil.adapterOldVersionKey(appName, oldKey);

                Field field = SwitchContainer.getSwitchField(appName, key);
                //Does the key exist in all switch, other ignore
                if (field == null) {
                    //other switch , ignored
                } else if (!SwitchUtil.isFieldInClasses(field, switchClasses)) {
                    //not insured switch , ignored

                    //Does the onlineTime exist in switch whether has modify
                } else {
                    Switch bean = SwitchContainer.getSwitchBean(appName, key);
                    if (bean == null) {
                        continue;
                    }
                    //onlineTime greater then 0 means changed, ignore
                    if (bean.getLastModifiedTime() > 0L) {
                        String message = "App --> " + appName + " , " + "switch" + " --> " + key + " , persist " +
                                "value changed";
                        SwitchRecordLog.info(message);
                        //onlineTime equals 0 means never changed, apply persisted value
                    } else {
                        //adapt switch version: old to new
                        String value = SwitchUtil.adapterOldVersionValue(appName, key, configMap.get(oldKey));
                        //update memory
                        Result result = SwitchManager.setValueWithoutTime(appName, key, value);
                        SwitchRecordLog.info(
                                "App --> " + appName + " , switch --> " + key + " , update persistence value result is " + result);
                        //update  memory failed, record error config
                        if (!result.isSuccess()) {     //failed, record error config
                            errorConfigFields.put(key, value);
                        } else {         //success , add to diamond listener NamespaceKeys
                            // The original (old-format) key is recorded, not the adapted one,
                            // since that is what the caller matches against stored config.
                            namespaceKeys.add(oldKey);
                        }
                    }
                }
            }
            //diamond persistence format is error
            if (errorConfigFields.size() > 0) {
                String message = "[SwitchCenterError]App --> " + appName + ", found " + errorConfigFields.size() +
                        " error config, More:[https://docs.example/switch/error-config]\n";
                for (Map.Entry<String, String> entry : errorConfigFields.entrySet()) {
                    message += "[SwitchCenterError] " + entry.getKey() + ", error config:  " + entry.getValue() + "\n";

                }
                SwitchRecordLog.info(message);
                throw new SwitchCenterError(message);
            }
        } else {
            SwitchRecordLog.info("App --> " + appName + " configuration is null.");
        }

        return namespaceKeys;
    }


    /**
     * 1. listen persistence change
     * 2. not register the duplicate appName diamond
     */
    private static synchronized void addListener(String appName, Class<?>... switchClasses) {

        //register diamond listener
        persistenceDataSource.listenPersistenceChange(appName, switchClasses);

        //not register the duplicate appName diamond
        //single tenant Diamond do not register duplicate appName listener
        if (PersistenceRouter.onlyNewListener(appName)) {
            return;
        }

        //multi tenant Diamond do not register duplicate appName listener
        if (!appListener.contains(appName)) {
            AcmManager.addSwitchValueChangerDiamondListener(appName);
            appListener.add(appName);
            SwitchRecordLog.info("App --> " + appName + " add listener success");
        }
    }


    /**
     * listen persistence change
     * @param appName
     * @param configList persistence new config
     */
    public static synchronized void listenPersistenceChange(String appName, List<SwitchModify> configList) {

        // A null configList throws a NullPointerException. One bad entry is logged and does not
        // stop the rest.
        for (SwitchModify switchModify : configList) {
            if (switchModify == null) {
                //0. null
                SwitchRecordLog.info("AppName --> " + appName + " persistence Bean is null.");
                continue;
            }
            try {
                Switch switchBean = SwitchManager.getSwitch(appName, switchModify.getName());
                if (switchBean == null) {
                    //1.same name switch doesn't exist, printing log
                    SwitchRecordLog.info("AppName --> " + appName + " key --> " + switchModify.getName() + " switch did not exits.");
                } else if (switchModify.getLastModifiedTime() <= switchBean.getLastModifiedTime()) {
                    //2.compare onlineTime
                    SwitchRecordLog.info("AppName --> " + appName + " key --> " + switchModify.getName()
                            + " modifiedTime wrong, currentModifiedTime --> " + switchModify.getLastModifiedTime()
                            + " , lastModifiedTime --> " + switchBean.getLastModifiedTime());

                } else {
                    //update memory
                    Result updateResult = SwitchManager.setValue(appName, switchModify.getName(), switchModify.getValue(),
                            switchModify.getLastModifiedTime());
                    SwitchRecordLog.info("App --> " + appName + " , switch --> " + switchModify.getName() + " , update value from diamond success --> " + updateResult.isSuccess());

                }
            }
            catch (Exception ex) {
                SwitchRecordLog.info("App --> " + appName + " , switch --> " + switchModify.getName() + " , update value exception: " + ex.getCause());
            }

        }
    }
}
