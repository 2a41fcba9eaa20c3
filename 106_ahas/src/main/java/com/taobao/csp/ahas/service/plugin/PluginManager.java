/*
 * Contract for looking up aspect plugins either by one plugin type or by a list of types.
 */
package com.taobao.csp.ahas.service.plugin;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;

import java.util.List;

public interface PluginManager {

    List<AspectPlugin> getPlugins(PluginType type);

    List<AspectPlugin> getPlugins(List<PluginType> types);
}
