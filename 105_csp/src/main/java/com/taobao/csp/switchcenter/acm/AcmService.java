/*
 * Reads switch configuration maps from the config server through the environment that
 * AcmDatasourceProvider supplies, and registers change listeners there. Each read retries up to a
 * limit set by a system property. Single reads parse one JSON string into a string map;
 * getConfigByAppName decrypts the text first. The batch read merges several dataIds and accepts
 * only a round in which no entry reports an error status. When every attempt fails, the read
 * methods log and throw SwitchCenterError, while addListener returns false instead.
 */
package com.taobao.csp.switchcenter.acm;

import com.alibaba.csp.ahas.shaded.com.taobao.diamond.client.BatchHttpResult;
import com.alibaba.csp.ahas.shaded.com.taobao.diamond.client.impl.TenantUtil;
import com.alibaba.csp.ahas.shaded.com.taobao.diamond.domain.ConfigInfoEx;
import com.alibaba.csp.ahas.shaded.com.taobao.diamond.manager.ManagerListener;
import com.taobao.csp.switchcenter.exception.SwitchCenterError;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.util.StringUtil;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * service about diamond function
 *
 */
public class AcmService {
    /**
     * Read once when the class loads, from "switch.diamond.retryTimes" with a default of 5. A
     * non-numeric value makes Integer.valueOf fail during class initialization. With 0 or a
     * negative value the retry loops never run, so every read throws SwitchCenterError without
     * contacting the server.
     */
    private static final int DEFAULT_MAX_RETRY_TIMES = Integer.valueOf(
            System.getProperty("switch.diamond.retryTimes", "5"));

    /**
     * get switch persistence info from diamond server
     */
    public static Map<String, String> getConfigByAppName(String appName) {
        String dataId = AcmDatasourceProvider.getDatasource().getDataId(appName);
        String groupName = AcmDatasourceProvider.getDatasource().getGroupId();

        Map<String, String> config = new HashMap<String, String>();

        int i = 0;
        boolean success = false;
        while (!success && i < DEFAULT_MAX_RETRY_TIMES) {
            try {
                SwitchRecordLog.info("Get switch configuration from diamond server start, groupId {0}, dataId {1}, tenant {2}",
                        groupName, dataId, TenantUtil.getUserTenant());
                // Any Throwable from this call, from decryption or from parsing is caught below
                // and costs one attempt.
                String configStr = AcmDatasourceProvider.getDiamondEnv().getConfig(dataId, groupName,
                        3, 6000L);
                // Decryption runs before the emptiness check, so the check applies to the
                // decrypted text.
                configStr = getDecryptorConfig(configStr);
                // A null or empty result leaves the empty map from above and still counts as
                // success, so an app with no stored config gets an empty map rather than an error.
                if (configStr != null && !"".equals(configStr)) {
                    config = JSON.parseObject(configStr, new TypeReference<Map<String, String>>() {
                    });
                }
                success = true;
            } catch (Throwable e) {
                SwitchRecordLog.info("Get switch configuration from diamond server failed, retry count " + i, e);
            } finally {
                // Incrementing in finally counts every attempt, whether it failed or not. With the
                // default of 5, the fifth failure ends the loop with i = 5.
                i++;
            }
        }

        if (!success) {
            String message =
                    "Get config from acm server failed, dataId " + dataId + ", group " + groupName;
            SwitchRecordLog.info(message);
            throw new SwitchCenterError(message);
        }
        return config;
    }

    /**
     * batch get switch persistence info from diamond server
     */
    public static Map<String, String> batchGetConfigByAppName(List<String> dataIds) {
        Map<String, String> batchConfig = new HashMap<String, String>();
        int i = 0;
        boolean success = false;
        String group = AcmDatasourceProvider.getDatasource().getGroupId();
        while (!success && i < DEFAULT_MAX_RETRY_TIMES) {
            try {
                // Each attempt builds a fresh map, so entries parsed in a failed round never reach
                // batchConfig.
                Map<String, String> config = new HashMap<String, String>();
                BatchHttpResult<ConfigInfoEx> configResult =
                        AcmDatasourceProvider.getDiamondEnv().batchGetConfig(dataIds, group, 6000L);
                if (configResult == null) {
                    // The continue still runs the finally block, so a null result uses up one
                    // attempt.
                    continue;
                }
                List<ConfigInfoEx> list = configResult.getResult();
                // If the server returns a different number of entries than dataIds requested, the
                // whole round is retried.
                if (list.size() != dataIds.size()) {
                    continue;
                }

                List<String> errDataIds = new ArrayList<String>();
                for (ConfigInfoEx configInfoEx : list) {
                    // Status 2 is only logged and is not an error, so a missing dataId adds no
                    // keys but does not block success.
                    if (configInfoEx.getStatus() == 2) {
                        //dataid没有
                        SwitchRecordLog.info("batch get diamond not exist , dataId " + configInfoEx.getDataId());
                    } else if (configInfoEx.getStatus() == 1) {
                        String content = configInfoEx.getContent();
                        if (!StringUtil.nullOrBlank(content)) {
                            content = getDecryptorConfig(content);
                            // Maps are merged in the order of the result list, so a key that
                            // appears in two dataIds keeps the later value.
                            config.putAll(JSON.parseObject(content, new TypeReference<Map<String, String>>() {
                            }));
                        }
                        SwitchRecordLog.info("batch get diamond exist , dataId " + configInfoEx.getDataId());
                    } else {
                        // Any status other than 1 or 2 marks the round as failed, so the loop
                        // retries the entire batch.
                        errDataIds.add(configInfoEx.getDataId());
                        SwitchRecordLog.info("batch get diamond error , dataId " + configInfoEx.getDataId());
                    }
                }

                // The round's keys are published only when no entry failed, so the caller gets all
                // dataIds or none.
                if (errDataIds.isEmpty()) {
                    success = true;
                    batchConfig.putAll(config);
                }
            } catch (Throwable e) {
                SwitchRecordLog.info("Batch Get switch configuration from diamond server failed, retry count " + i, e);
            } finally {
                i++;
            }
        }

        if (!success) {
            String message = "Batch Get config from diamond server failed, dataId " + dataIds + ", group " + group +
                    ". More:[http://wiki.example/team/media/1194]";
            SwitchRecordLog.info(message);
            throw new SwitchCenterError(message);
        }
        return batchConfig;

    }


    /**
     * decrypt config
     */
    public static String getDecryptorConfig(String config) {
        // When the datasource has no decryptor, the text is returned unchanged.
        AcmDecryptor decryptor = AcmDatasourceProvider.getDatasource().getDecryptor();
        if (decryptor != null) {
            return AcmDatasourceProvider.getDatasource().getDecryptor().decrypt(config);
        }
        return config;
    }


    /**
     * Uses the same retry and empty-result rules as getConfigByAppName, but the caller chooses the
     * dataId and group, and the text is parsed without decryption.
     */
    public static Map<String, String> getPersistenceRouter(String dataId, String groupName) {
        Map<String, String> config = new HashMap<String, String>();

        int i = 0;
        boolean success = false;
        while (!success && i < DEFAULT_MAX_RETRY_TIMES) {
            try {
                String configStr = AcmDatasourceProvider.getDiamondEnv().getConfig(dataId, groupName,
                        3, 6000L);
                if (configStr != null && !"".equals(configStr)) {
                    config = JSON.parseObject(configStr, new TypeReference<Map<String, String>>() {
                    });
                }
                success = true;
            } catch (Throwable e) {
                SwitchRecordLog.info("Get switch configuration from diamond server failed, retry count " + i, e);
            } finally {
                i++;
            }
        }

        if (!success) {
            String message = "Get config from acm server failed, dataId " + dataId + ", group " + groupName;
            SwitchRecordLog.info(message);
            throw new SwitchCenterError(message);
        }
        return config;
    }


    /**
     * Wraps the single listener in a list. A blank tenantId selects the overload that takes no
     * tenant.
     */
    public static boolean addListener(String tenantId, String dataId, String groupId, ManagerListener listener) {
        List<ManagerListener> listeners = new ArrayList<ManagerListener>();
        listeners.add(listener);
        try {
            if (StringUtil.isBlank(tenantId)) {
                AcmDatasourceProvider.getDiamondEnv().addListeners(dataId, groupId, listeners);
            } else {
                AcmDatasourceProvider.getDiamondEnv().addListeners(tenantId, dataId, groupId, listeners);
            }
            SwitchRecordLog
                    .info("add acm listener success, dataId:" + dataId + ",groupId:" + groupId + ",tenantId:" + tenantId);
            return true;
        } catch (Exception e) {
            SwitchRecordLog
                    .info("add acm listener fail, dataId:" + dataId + ",groupId:" + groupId + ",tenantId:" + tenantId,
                            e);
            return false;
        }
    }

}
