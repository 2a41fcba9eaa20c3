/*
 * Supplies a fixed plugin set: a new list holding one ServletContextAspectPlugin for any non-null
 * type. The list method ignores its argument, even null or empty, and asks for the SENTINEL type,
 * so it returns that one plugin.
 */
package com.taobao.csp.ahas.service.plugin;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.servlet.ServletContextAspectPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterPluginService implements PluginManager{
    @Override
    public List<AspectPlugin> getPlugins(PluginType type) {
        if(type == null){
            return Collections.emptyList();
        }
        ArrayList<AspectPlugin> aspectPlugins = new ArrayList<>();
        aspectPlugins.add(new ServletContextAspectPlugin());
        return aspectPlugins;
    }

    @Override
    public List<AspectPlugin> getPlugins(List<PluginType> types) {
        return getPlugins(PluginType.SENTINEL);
    }
}
