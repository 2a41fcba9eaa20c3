package com.taobao.csp.ahas.service.api.plugin;

import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;

import java.util.List;

/**
 * The service to load plugins
 *
 */
public interface PluginService {

    /**
     * Get aspect plugins
     */
    List<AspectPlugin> getAspectPlugins();
}
