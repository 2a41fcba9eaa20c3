/*
 * Loads SentinelPlugin services once through SPI at construction, logs them, and hands back copies
 * of that list. Any non-null type, and any call with a list of types, yields every loaded plugin;
 * only a null single type gives an empty list.
 */
package com.taobao.csp.ahas.service.plugin;

import com.alibaba.csp.pts.util.resource.SpiServiceLoader;
import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.aop.plugin.SentinelPlugin;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SentinelPluginService implements PluginManager {
    private static final Logger LOGGER = LoggerInit.LOGGER;

    private List<SentinelPlugin> plugins = new ArrayList<>();

    public SentinelPluginService() {
        loadSentinelPlugins();
    }

    private void loadSentinelPlugins() {
        plugins = SpiServiceLoader.load(SentinelPlugin.class);
        LOGGER.info("Sentinel", "Sentinel service load plugins: {}", Arrays.toString(plugins.toArray()));
    }

    @Override
    public List<AspectPlugin> getPlugins(PluginType type) {
        if (type == null) {
            return Collections.emptyList();
        }
        // A fresh copy on each call, so callers can change the result without touching the loaded
        // list.
        return new ArrayList<>(plugins);
    }

    @Override
    public List<AspectPlugin> getPlugins(List<PluginType> types) {
        return getPlugins(PluginType.SENTINEL);
    }
}
