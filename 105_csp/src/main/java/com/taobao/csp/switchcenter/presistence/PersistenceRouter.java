package com.taobao.csp.switchcenter.presistence;

import com.taobao.csp.switchcenter.acm.AcmDatasourceProvider;
import com.taobao.csp.switchcenter.acm.AcmService;
import com.taobao.csp.switchcenter.exception.SwitchCenterException;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * persistence config: single-diamond or multi-diamond.
 * single-diamond: diamond  group fixed to ahas-switch
 * multi-diamond: diamond group is newly, does not affect original
 *
 */
public class PersistenceRouter {
    /**
     * diamond properties group name
     */
    private static final String SWITCH_CLIENT_CONFIG_GROUP_ID = "switch-config";
    /**
     * Keys read from the per-app router config map.
     */
    private static final String MODULE = "module";
    private static final String LISTENER = "listener";
    /**
     * record all switch configurations
     */
    private static Map<String, Map<String, String>> SWITCH_CONFIG = new HashMap<String, Map<String, String>>();
    /**
     * record all apps
     */
    private static Set<String> APP = new HashSet<String>();


    /**
     * init switch-client.properties in diamond.
     * if error occur then throw SwitchCenterException
     */
    public static synchronized void init(String appName) {

        //1. get dataid
        String dataId = AcmDatasourceProvider.getDatasource().getDataId(appName);

        //2. get initialize config
        Map<String, String> map = AcmService.getPersistenceRouter(dataId, SWITCH_CLIENT_CONFIG_GROUP_ID);
        //3. update configuration
        updateSwitchConfig(appName, map);

        //4.registe listen switch-client.properties
        if (!APP.contains(appName)) {
            //registe listen
            if (!AcmService.addListener(AcmDatasourceProvider.getDatasource().getTenantId(), dataId,
                    SWITCH_CLIENT_CONFIG_GROUP_ID, new PersistenceChangeListener(appName))) {
                //5.registe failed, throwing SwitchCenterException
                throw new SwitchCenterException("add acm listener fail, dataId:" + dataId + " groupId:" +
                        SWITCH_CLIENT_CONFIG_GROUP_ID);
            } else {
                // The app is recorded only after registration succeeds, so a failed registration
                // is retried on the next init.
                APP.add(appName);
            }

        }

    }


    /**
     * Is multi diamond server persistence
     */
    public static synchronized boolean multiDiamondRouter(String appName) {
        // A missing config or any other module value means single diamond mode.
        Map<String, String> map = SWITCH_CONFIG.get(appName);
        //false -> single diamond server, true -> multi diamond server
        return map != null && "multi_diamond".equals(map.get(MODULE));
    }

    /**
     * listener origin listener or new listener
     */
    public static synchronized boolean onlyNewListener(String appName) {
        Map<String, String> map = SWITCH_CONFIG.get(appName);
        if (map != null && "only_new_listener".equals(map.get(LISTENER))) {
            return true;
        }
        return false;
    }

    /**
     * update switch configuration
     */
    public static synchronized void updateSwitchConfig(String appName, Map<String, String> config) {
        // A null config is stored as-is, and the router queries then treat it as defaults.
        SWITCH_CONFIG.put(appName, config);
        SwitchRecordLog.info("App --> " + appName + " config change to " + JSON.toJSONString(config));
    }
}
