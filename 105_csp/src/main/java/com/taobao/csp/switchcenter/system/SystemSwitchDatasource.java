/*
 * Pluggable source of the classes that define system switches.
 */
package com.taobao.csp.switchcenter.system;

import java.util.List;

public interface SystemSwitchDatasource {

    List<Class<?>> getSystemSwitchList();
}
