/*
 * Supplies the built-in switch classes, currently only SystemLogSwitch, as a new list on each
 * call.
 */
package com.taobao.csp.switchcenter.datasource;

import com.taobao.csp.switchcenter.system.SystemSwitchDatasource;
import com.taobao.csp.switchcenter.system.log.SystemLogSwitch;

import java.util.ArrayList;
import java.util.List;

public class SystemSwitchDatasourceService implements SystemSwitchDatasource {

	@Override
	public List<Class<?>> getSystemSwitchList() {
		List<Class<?>> list = new ArrayList<Class<?>>();
		list.add(SystemLogSwitch.class);
		return list;
	}
	
}
