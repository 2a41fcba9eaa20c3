/*
 * Selects aspect plugins by type from those found through SPI loading. The single-type method
 * wraps its type in a list and delegates. The list method loads all AspectPlugin services and
 * removes in place each one whose type was not requested.
 */
package com.taobao.csp.ahas.service.plugin;

import com.alibaba.csp.pts.util.resource.SpiServiceLoader;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DefaultPluginManager implements PluginManager {
    @Override
    public List<AspectPlugin> getPlugins(PluginType type) {
        if (type == null) {
            return Collections.emptyList();
        }
        return getPlugins(Arrays.asList(type));
    }

    @Override
    public List<AspectPlugin> getPlugins(List<PluginType> types) {
        if (types == null || types.isEmpty()) {
            return Collections.emptyList();
        }
        List<AspectPlugin> plugins = SpiServiceLoader.load(AspectPlugin.class);
        if (plugins == null || plugins.isEmpty()) {
            // A null or empty load result is returned as is, so the list method can hand callers a
            // null.
            return plugins;
        }

        Iterator<AspectPlugin> iterator = plugins.iterator();
        while (iterator.hasNext()) {
            AspectPlugin plugin = iterator.next();
            if (!types.contains(plugin.getType())) {
                iterator.remove();
            }
        }
        return plugins;
    }
}
