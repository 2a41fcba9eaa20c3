/*
 * Resolves the system switch classes once, when the class is first initialized: SpiLoader supplies
 * the highest-priority SystemSwitchDatasource and its list is kept in a static field.
 * getSystemSwitchList then returns that stored list without consulting the source again.
 */
package com.taobao.csp.switchcenter.system;

import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.spi.SpiLoader;

import java.util.ArrayList;
import java.util.List;

public class SystemSwitchProvider {

    /**
     * Stays an empty list when no datasource is found or the datasource returns null.
     */
    private static List<Class<?>> switchClassesList = new ArrayList<Class<?>>();

    static {
        resolveInstance();
    }

    private static void resolveInstance() {
        SwitchRecordLog.info("begin SystemSwitchProvider resolveInstance");
        SystemSwitchDatasource datasource = SpiLoader.loadHighestPriorityInstance(SystemSwitchDatasource.class);

        if (datasource == null) {
            SwitchRecordLog.warn("[SystemSwitchProvider] WARN: No existing systemSwitchDatasource found");
        } else {
            // The datasource is asked twice; the list from the second call is the one stored.
            if (datasource.getSystemSwitchList() != null) {
                switchClassesList = datasource.getSystemSwitchList();
                SwitchRecordLog.info("[SystemSwitchProvider] switchClassesList size: " + switchClassesList.size());
            }
            SwitchRecordLog.info("[SystemSwitchProvider] SystemSwitchProvider activated: " + datasource.getClass().getCanonicalName());
        }
    }

    public static List<Class<?>> getSystemSwitchList() {
        // Returns the stored reference itself, so the caller sees the same list object on every
        // call.
        return switchClassesList;
    }

}
