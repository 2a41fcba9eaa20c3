/*
 * Turns switch classes into data ids and either reads their stored values or registers change
 * listeners on them through AcmService. getDataIdByNameSpace feeds both paths: it derives one id
 * per distinct namespace, taken from the NameSpace annotation or the class name, combined with the
 * app's base data id. Reads are split into calls of at most BATCH_MAX_NUM ids and merged into one
 * map. Listener registration records, per app, in a static map which data ids already have a
 * DiamondDataListener, so repeated calls register only ids not yet recorded.
 */
package com.taobao.csp.switchcenter.presistence.diamond;

import com.taobao.csp.switchcenter.acm.AcmDatasourceProvider;
import com.taobao.csp.switchcenter.acm.AcmService;
import com.taobao.csp.switchcenter.annotation.NameSpace;
import com.taobao.csp.switchcenter.exception.SwitchCenterException;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.presistence.PersistenceDataSource;
import com.taobao.csp.switchcenter.util.SwitchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiDiamondDataSource implements PersistenceDataSource {
    /**
     * Static, so it is shared by every instance; an id is recorded only after its addListener call
     * succeeded.
     */
    private static Map<String, Set<String>> NAMESPACE_LISTENER = new HashMap<String, Set<String>>();
    private static final int BATCH_MAX_NUM = 100;

    public Map<String, String> getAllPersistenceMap(String appName, Class<?>... switchClasses) {
        Map<String, String> config = new HashMap<String, String>();
        List<String> dataIds = getDataIdByNameSpace(appName, switchClasses);
        if (dataIds == null || dataIds.isEmpty()) {
            SwitchRecordLog.info("App --> " + appName + "getAllPersistenceMap dataId is empty");
            return config;
        }
        // Up to 100 ids use a single call, and the service's own result map is returned.
        if (dataIds.size() <= BATCH_MAX_NUM) {
            SwitchRecordLog.info("App --> " + appName + "getAllPersistenceMap dataId size " + dataIds.size());
            return AcmService.batchGetConfigByAppName(dataIds);
        } else {
            SwitchRecordLog.info("App --> " + appName + "getAllPersistenceMap dataId is larger than " + BATCH_MAX_NUM);
            // Example: 250 ids run passes i=0,1,2 over [0,100), [100,200), [200,250); 200 ids also
            // give three passes, but the check below stops at i=2 so no empty slice is requested.
            for (int i = 0; i < dataIds.size() / BATCH_MAX_NUM + 1; i++) {
                if (dataIds.size() % BATCH_MAX_NUM == 0 && i == dataIds.size() / BATCH_MAX_NUM) {
                    break;
                }
                int fromIndex = i * BATCH_MAX_NUM;
                int endIndex = fromIndex + BATCH_MAX_NUM;
                // Clamps the final slice so subList never runs past the list's end.
                if (endIndex >= dataIds.size()) {
                    endIndex = dataIds.size();
                }
                config.putAll(AcmService.batchGetConfigByAppName(dataIds.subList(fromIndex, endIndex)));
            }
            return config;
        }
    }

    public void listenPersistenceChange(String appName, Class<?>... switchClasses) {
        synchronized (this) {
            Set<String> listener = NAMESPACE_LISTENER.get(appName);
            // A fresh set is put into the static map only once a listener has actually been added
            // to it.
            if (listener == null) {
                listener = new HashSet<String>();
            }
            List<String> dataIds = getDataIdByNameSpace(appName, switchClasses);
            for (String dataId : dataIds) {
                if (!listener.contains(dataId)) {
                    // Each data id gets its own DiamondDataListener bound to this app, using the
                    // tenant and group from the current datasource.
                    boolean flag = AcmService.addListener(AcmDatasourceProvider.getDatasource().getTenantId(), dataId,AcmDatasourceProvider.getDatasource().getGroupId(), new DiamondDataListener(appName));
                    if (flag) {
                        listener.add(dataId);
                        NAMESPACE_LISTENER.put(appName, listener);
                    } else {
                        // Throwing stops the loop; ids registered earlier in it stay recorded, so
                        // a later call retries only the remaining ones.
                        throw new SwitchCenterException("add acm listener fail, dataId:" + dataId);
                    }
                }
            }
        }
    }

    private List<String> getDataIdByNameSpace(String appName, Class<?>... switchClasses) {
        List<String> dataIds = new ArrayList<String>();
        for (Class<?> switchClass : switchClasses) {
            NameSpace nameSpace = switchClass.getAnnotation(NameSpace.class);
            // The annotation's namespace wins; without the annotation the fully qualified class
            // name is used.
            String nameSpaceString = nameSpace == null ? switchClass.getName() : nameSpace.nameSpace();
            if (nameSpaceString != null) {
                String dataId = SwitchUtil.getDiamondDataIdByNamespace(AcmDatasourceProvider.getDatasource().getDataId(appName), nameSpaceString);
                // Classes that share a namespace collapse to one id, and the first-seen order is
                // kept.
                if (!dataIds.contains(dataId)) {
                    dataIds.add(dataId);
                }
            }
        }
        return dataIds;
    }
}
