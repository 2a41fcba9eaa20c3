package com.taobao.csp.ahas.service.bridge.util;

import com.taobao.csp.ahas.service.bridge.classloader.PluginClassLoader;

import java.net.URL;
import java.util.Set;

/**
 * Knows the plugin jars the agent put on the system class path. The starter hands them over by
 * reflection once it has appended them.
 */
public class PluginJarUtils {

    private static volatile URL[] cachedPluginUrls = new URL[0];

    private PluginJarUtils() {
    }

    /**
     * Replaces the known plugin jar URLs. Loaders built for the old set are dropped, so classes are
     * looked up in the new set from then on.
     */
    public static void updateCachedPluginUrls(Set<URL> pluginUrls) {
        cachedPluginUrls = pluginUrls == null ? new URL[0] : pluginUrls.toArray(new URL[0]);
        PluginClassLoader.clearCache();
    }

    /**
     * @return a copy of the known plugin jar URLs, empty when the agent reported none
     */
    public static URL[] getCachedPluginUrls() {
        return cachedPluginUrls.clone();
    }
}
